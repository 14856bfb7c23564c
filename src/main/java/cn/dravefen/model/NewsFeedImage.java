package cn.dravefen.model;

/**
 * The picture of a post.
 */
public class NewsFeedImage {
	private String thumburl;

	public String getThumburl() {
		return thumburl;
	}
}
