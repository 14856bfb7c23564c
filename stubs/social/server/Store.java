/*
 * Stand-in for the social network's server: its data, kept in memory (accounts, tokens,
 * posts with their comments and likes, friendships, notices, conversations, uploaded
 * pictures and albums) and the reference data read from area.json.
 */
package social.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Store {
	/** Host of the URLs handed out; any host reaches the stand-in through the proxy. */
	static final String HOST = "http://www.social.example";
	static final String UPLOADS = "/data/uploads/";

	final List<Account> accounts = new ArrayList<>();
	final Map<String, Token> tokens = new HashMap<>();
	final List<Map<String, String>> applications = new ArrayList<>();
	final List<Post> posts = new ArrayList<>();
	/** Notices; a pending friend request is a "weibo_follow" notice to the asked user. */
	final List<Notice> notices = new ArrayList<>();
	final List<Conversation> conversations = new ArrayList<>();
	/** Uploaded pictures by their path under /data/uploads/. */
	final Map<String, byte[]> uploads = new HashMap<>();
	final JsonObject area;
	private final byte[] noFace = placeholderFace();
	private int lastId;

	static class Item {
		final String id;
		final long time = System.currentTimeMillis();

		Item(String id) {
			this.id = id;
		}
	}

	static class Account extends Item {
		/** The 14 values given at registration, by parameter name. */
		final Map<String, String> values;
		final Set<Account> friends = new LinkedHashSet<>();
		final Album album;

		Account(String id, Map<String, String> values, String albumId) {
			super(id);
			this.values = values;
			album = new Album(albumId, this, values.get("nickname") + "'s photos");
		}

		String uname() {
			return values.get("nickname") + " " + values.get("nickname_last");
		}
	}

	static class Token {
		final Account account;
		final String secret;

		Token(Account account, String secret) {
			this.account = account;
			this.secret = secret;
		}
	}

	static class Album extends Item {
		final Account owner;
		final String name;
		/** Picture paths, newest first. */
		final List<String> photos = new ArrayList<>();

		Album(String id, Account owner, String name) {
			super(id);
			this.owner = owner;
			this.name = name;
		}
	}

	static class Post extends Item {
		final Account author;
		final String content;
		final String picture;
		final Set<Account> likers = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();

		Post(String id, Account author, String content, String picture) {
			super(id);
			this.author = author;
			this.content = content;
			this.picture = picture;
		}
	}

	static class Comment extends Item {
		final Account author;
		final String content;

		Comment(String id, Account author, String content) {
			super(id);
			this.author = author;
			this.content = content;
		}
	}

	static class Notice extends Item {
		final Account to;
		final Account from;
		final String type;
		boolean read;

		Notice(String id, Account to, Account from, String type) {
			super(id);
			this.to = to;
			this.from = from;
			this.type = type;
		}
	}

	static class Conversation extends Item {
		final Account starter;
		final Account other;
		final String title;
		final List<Message> messages = new ArrayList<>();

		Conversation(String id, Account starter, Account other, String title) {
			super(id);
			this.starter = starter;
			this.other = other;
			this.title = title;
		}

		boolean has(Account account) {
			return starter == account || other == account;
		}

		Message latest() {
			return messages.get(messages.size() - 1);
		}
	}

	static class Message extends Item {
		final Account from;
		final String content;
		boolean read;

		Message(String id, Account from, String content) {
			super(id);
			this.from = from;
			this.content = content;
		}
	}

	Store() {
		area = JsonParser.parseReader(new InputStreamReader(
				Store.class.getResourceAsStream("area.json"), StandardCharsets.UTF_8))
				.getAsJsonObject();
	}

	String nextId() {
		return String.valueOf(++lastId);
	}

	Account account(String uid) {
		for (Account account : accounts) {
			if (account.id.equals(uid)) {
				return account;
			}
		}
		return null;
	}

	Account accountByEmail(String email) {
		for (Account account : accounts) {
			if (account.values.get("email").equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	Account addAccount(Map<String, String> values) {
		Account account = new Account(nextId(), values, nextId());
		accounts.add(account);
		uploads.put(facePath(account), noFace);
		return account;
	}

	/** A new token pair for the account: {oauth_token, oauth_token_secret}. */
	String[] login(Account account) {
		String token = UUID.randomUUID().toString().replace("-", "");
		String secret = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, new Token(account, secret));
		return new String[] { token, secret };
	}

	/**
	 * The logged-in user of a call: its token pair must belong to user_id or, for calls
	 * without user_id, to uid. Null when it does not.
	 */
	Account caller(Call call) {
		Token token = tokens.get(call.get("oauth_token"));
		String uid = call.params.containsKey("user_id") ? call.get("user_id") : call.get("uid");
		if (token == null || !token.secret.equals(call.get("oauth_token_secret"))
				|| !token.account.id.equals(uid)) {
			return null;
		}
		return token.account;
	}

	Post post(String id) {
		for (Post post : posts) {
			if (post.id.equals(id)) {
				return post;
			}
		}
		return null;
	}

	Post addPost(Account author, String content, String picture) {
		Post post = new Post(nextId(), author, content, picture);
		posts.add(post);
		return post;
	}

	/** Posts newest first: everyone's, or the author's when one is given. */
	List<Post> posts(Account author) {
		List<Post> list = new ArrayList<>();
		for (int i = posts.size() - 1; i >= 0; i--) {
			if (author == null || posts.get(i).author == author) {
				list.add(posts.get(i));
			}
		}
		return list;
	}

	void notify(Account to, Account from, String type) {
		notices.add(new Notice(nextId(), to, from, type));
	}

	/** The pending friend request of "from" to "to", or null. */
	Notice request(Account to, Account from) {
		for (Notice notice : notices) {
			if (notice.to == to && notice.from == from && notice.type.equals("weibo_follow")) {
				return notice;
			}
		}
		return null;
	}

	/** The user's friend requests or, with requests false, the other notices; newest first. */
	List<Notice> notices(Account to, boolean requests) {
		List<Notice> list = new ArrayList<>();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice notice = notices.get(i);
			if (notice.to == to && notice.type.equals("weibo_follow") == requests) {
				list.add(notice);
			}
		}
		return list;
	}

	int unreadNotices(Account to) {
		int count = 0;
		for (Notice notice : notices) {
			if (notice.to == to && !notice.read) {
				count++;
			}
		}
		return count;
	}

	Conversation addConversation(Account starter, Account other, String title) {
		Conversation conversation = new Conversation(nextId(), starter, other, title);
		conversations.add(conversation);
		return conversation;
	}

	Message addMessage(Conversation conversation, Account from, String content) {
		Message message = new Message(nextId(), from, content);
		conversation.messages.add(message);
		return message;
	}

	/** The conversation with this id, or the one holding the message with this id. */
	Conversation conversation(String id) {
		for (Conversation conversation : conversations) {
			if (conversation.id.equals(id)) {
				return conversation;
			}
			for (Message message : conversation.messages) {
				if (message.id.equals(id)) {
					return conversation;
				}
			}
		}
		return null;
	}

	/** The user's conversations, the one with the latest message first. */
	List<Conversation> conversations(Account account) {
		List<Conversation> list = new ArrayList<>();
		for (Conversation conversation : conversations) {
			if (conversation.has(account)) {
				list.add(conversation);
			}
		}
		list.sort((a, b) -> Integer.parseInt(b.latest().id) - Integer.parseInt(a.latest().id));
		return list;
	}

	int unreadMessages(Account account) {
		int count = 0;
		for (Conversation conversation : conversations(account)) {
			for (Message message : conversation.messages) {
				if (message.from != account && !message.read) {
					count++;
				}
			}
		}
		return count;
	}

	/** Keeps the picture under a new path in the folder and returns that path. */
	String saveUpload(String folder, byte[] picture) {
		String type = (picture[0] & 0xff) == 0x89 ? ".png" : ".jpg";
		String path = folder + "/" + nextId() + type;
		uploads.put(path, picture);
		return path;
	}

	/** The upload a URL or path names by its part after /data/uploads/, or null. */
	byte[] image(String url) {
		int at = url.indexOf(UPLOADS);
		return at < 0 ? null : uploads.get(url.substring(at + UPLOADS.length()));
	}

	static String url(String path) {
		return HOST + UPLOADS + path;
	}

	static String thumbUrl(String path) {
		return HOST + "/thumb.php?w=120&h=120&url=" + url(path);
	}

	/** The one path of a user's face: the placeholder until a face is uploaded over it. */
	static String facePath(Account account) {
		return "face/" + account.id + ".jpg";
	}

	static String face(Account account) {
		return url(facePath(account));
	}

	/** "City, Province" from the account's province and city ids. */
	String place(Account account) {
		for (JsonElement province : area.getAsJsonArray("provinces")) {
			JsonObject p = province.getAsJsonObject();
			if (p.get("id").getAsString().equals(account.values.get("area_province"))) {
				for (JsonElement city : p.getAsJsonArray("citys")) {
					JsonObject c = city.getAsJsonObject();
					if (c.get("id").getAsString().equals(account.values.get("area_city"))) {
						return c.get("name").getAsString() + ", " + p.get("name").getAsString();
					}
				}
			}
		}
		return account.values.get("location_cn");
	}

	/** Index just past the item with the id (a load-more cursor); the list's size if absent. */
	static int after(List<? extends Item> items, String id) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id.equals(id)) {
				return i + 1;
			}
		}
		return items.size();
	}

	static <T> List<T> page(List<T> items, int from, int size) {
		return items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()));
	}

	/** A plain grey square for users without a face of their own. */
	private static byte[] placeholderFace() {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x8c9aa8));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
