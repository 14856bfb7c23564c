/*
 * Robolectric tests that drive the login, sign-up and invitation screens through their views. Each
 * test checks dialog texts, the next started activity and the stored preferences. The tests rely
 * on inherited helpers to start screens, type into fields, create accounts and poll conditions.
 * Checks that depend on a server answer are polled with waitUntil instead of being asserted at
 * once.
 */
package cn.dravefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.dravefen.Activity.LoginActivity;
import cn.dravefen.Activity.MainActivity;
import cn.dravefen.Activity.SignupStepOneActivity;
import cn.dravefen.Activity.SignupStepThreeActivity;
import cn.dravefen.Activity.SignupStepTwoActivity;

/** Jobs 1 to 6: start, log in, stay logged in, log out, exit, sign up, invitation code. */
public class AccountTest extends AppTest {

	/**
	 * Looks the view up in the activity's window and clicks it, so an id that isn't in the layout
	 * throws NullPointerException.
	 */
	private static void click(Activity activity, int id) {
		activity.getWindow().findViewById(id).performClick();
	}

	/**
	 * Returns the login screen itself, not the screen it leads to; callers poll its isFinishing
	 * before asking next for the started screen.
	 */
	private static Activity logInThroughForm(String email, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.uid_login, email);
		type(login, R.id.pass_login, password);
		click(login, R.id.login2_complete_imageButton);
		return login;
	}

	/**
	 * Polls for the message instead of asserting right after the click, so the check holds whether
	 * the dialog comes at once or after a server round trip.
	 */
	private static void assertWarns(Activity activity, int button, String message) {
		click(activity, button);
		waitUntil(() -> message.equals(dialogMessage()));
	}

	@Test
	public void logInReachesHomeAndRefusesWrongOrEmptyFields() throws Exception {
		String email = signUp("Lena", "Berg");
		// A wrong password needs the server's answer, hence the poll. The empty-email refusal
		// below is expected right after the click, so it is asserted without polling.
		Activity login = logInThroughForm(email, "wrong-password");
		waitUntil(() -> "Login failed".equals(dialogMessage()));

		login = logInThroughForm("", PASSWORD);
		assertEquals("Username or Password is empty", dialogMessage());

		login = logInThroughForm(email, PASSWORD);
		// Lambdas need an effectively final variable, and login is reassigned above, so the last
		// screen is copied into from.
		Activity from = login;
		waitUntil(() -> from.isFinishing());
		assertTrue(next(login) instanceof MainActivity);
	}

	@Test
	public void secondStartAfterLoginGoesStraightHome() throws Exception {
		String email = signUp("Omar", "Haddad");
		Activity first = logInThroughForm(email, PASSWORD);
		waitUntil(() -> first.isFinishing());
		// With saved credentials, a second start finishes by itself without showing the form,
		// which the null uid_login lookup confirms.
		LoginActivity again = start(LoginActivity.class);
		waitUntil(() -> again.isFinishing());
		assertTrue(next(again) instanceof MainActivity);
		assertNull(again.findViewById(R.id.uid_login));

		// a saved password that the server refuses: the login form comes, with the email
		RuntimeEnvironment.getApplication().getSharedPreferences("dravefenSharedPreferences", 0).edit()
				.putString("PASSWORD", "wrong-password").commit();
		// With the stored PASSWORD overwritten, the automatic login is refused and the form opens
		// with the email already filled in.
		LoginActivity refused = start(LoginActivity.class);
		waitUntil(() -> refused.isFinishing());
		Activity form = next(refused);
		assertEquals(email, ((EditText) form.findViewById(R.id.uid_login)).getText().toString());
	}

	@Test
	public void logOutClearsPasswordAndBackKeyExitsEveryScreen() throws Exception {
		String email = signUp("Ines", "Duarte");
		Activity form = logInThroughForm(email, PASSWORD);
		waitUntil(() -> form.isFinishing());
		MainActivity home = (MainActivity) next(form);
		click(home, R.id.imageButton_tilte_logout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure to logout?", shadowOf(confirm).getMessage().toString());
		// The logout dialog's confirming choice is its negative button; the same holds for the
		// exit dialog below.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// home is reassigned further down, so the lambda gets an effectively final copy.
		MainActivity loggedOut = home;
		waitUntil(() -> loggedOut.isFinishing());
		Activity login = next(home);
		assertEquals(email, ((EditText) login.findViewById(R.id.uid_login)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.pass_login)).getText().toString());

		// A screen started before home stands in for the back stack; exiting from home must finish
		// it too, which the poll on below checks.
		Activity below = start(SignupStepOneActivity.class);
		logIn(email);
		home = start(MainActivity.class);
		// onKeyDown is called directly with a back-key event, so the exit dialog comes from the
		// activity's own key handling.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure to exit?", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> below.isFinishing());
		assertTrue(home.isFinishing());
	}

	@Test
	public void signUpInThreeStepsLogsInOnTheHomeGrid() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.button_signup_login).performClick();
		Activity one = next(login);
		String email = newEmail("9nadia").replace("@mail.", "@m."); // digit first, one-letter label
		// The test waits until LoginActivity's static area and country lists are filled before it
		// types into step one.
		waitUntil(() -> LoginActivity.public_area.getProvinces() != null
				&& !LoginActivity.public_countrys.isEmpty());
		type(one, R.id.login2_email_editText, email);
		type(one, R.id.login2_pass_editText, PASSWORD);
		type(one, R.id.login2_pass2_editText, PASSWORD);
		click(one, R.id.login1_next_imageButton);
		Activity two = next(one);
		type(two, R.id.login3_firstname_editText, "Nadia");
		type(two, R.id.login3_name_editText, "Rahimi");
		click(two, R.id.login1_next_imageButton);
		Activity three = next(two);
		click(three, R.id.login2_complete_imageButton);
		waitUntil(() -> three.isFinishing());
		MainActivity home = (MainActivity) next(three);
		// Reaching the home grid with its News Feed entry shows that the finished sign-up also
		// logged the user in.
		assertTrue(texts(home.findViewById(R.id.GridView)).contains("News Feed"));
	}

	@Test
	public void signUpStepsWarnOnEachFieldAndShowTheServersRefusal() throws Exception {
		SignupStepOneActivity one = start(SignupStepOneActivity.class);
		// One field is fixed at a time, so the warnings must come in this order: empty email,
		// format, empty password, length, missing repeat, mismatch.
		assertWarns(one, R.id.login1_next_imageButton, "Email is empty");
		type(one, R.id.login2_email_editText, "not-an-address");
		assertWarns(one, R.id.login1_next_imageButton, "Email format error");
		type(one, R.id.login2_email_editText, "a@b.example");
		assertWarns(one, R.id.login1_next_imageButton, "Password is empty");
		type(one, R.id.login2_pass_editText, "12345");
		assertWarns(one, R.id.login1_next_imageButton, "Password has to be between 6-16 characters");
		type(one, R.id.login2_pass_editText, PASSWORD);
		assertWarns(one, R.id.login1_next_imageButton, "Please type in the same password");
		type(one, R.id.login2_pass2_editText, "other-password");
		assertWarns(one, R.id.login1_next_imageButton, "Passwords do not match");

		SignupStepTwoActivity two = start(SignupStepTwoActivity.class);
		assertWarns(two, R.id.login1_next_imageButton, "LastName is empty");
		type(two, R.id.login3_name_editText, "Rahimi");
		assertWarns(two, R.id.login1_next_imageButton, "FirstName is empty");

		String taken = signUp("Taken", "Address");
		// Only the area list is awaited here, because step three is started straight from an
		// intent that carries the earlier steps' values.
		waitUntil(() -> LoginActivity.public_area.getProvinces() != null);
		android.content.Intent intent = new android.content.Intent(
				org.robolectric.RuntimeEnvironment.getApplication(), SignupStepThreeActivity.class)
				.putExtra("email", taken).putExtra("pass", PASSWORD).putExtra("invitcode", "")
				.putExtra("name", "Address").putExtra("firstname", "Taken").putExtra("sex", "1");
		SignupStepThreeActivity three = start(SignupStepThreeActivity.class, intent);
		click(three, R.id.login2_complete_imageButton);
		waitUntil(() -> "This email has already been registered".equals(dialogMessage()));
	}

	@Test
	public void invitationFormOpensFromSignUpStepOneAndShowsTheServersAnswer() throws Exception {
		SignupStepOneActivity one = start(SignupStepOneActivity.class);
		waitUntil(() -> !LoginActivity.public_countrys.isEmpty());
		one.findViewById(R.id.login2_invitation_button).performClick();
		Activity form = next(one);
		// The spinner with id login6_sex_spinner is expected to preselect China once the country
		// list has loaded.
		assertEquals("China", ((Spinner) form.findViewById(R.id.login6_sex_spinner)).getSelectedItem());
		assertWarns(form, R.id.login2_complete_imageButton, "email is empty");
		String email = newEmail("applicant");
		type(form, R.id.login6_email_editText, email);
		assertWarns(form, R.id.login2_complete_imageButton, "Personal statement is empty");
		type(form, R.id.login6_statement_editText, "A friend told me about it.");
		click(form, R.id.login2_complete_imageButton);
		// Success shows up as a started activity; the popup text and the return to step one are
		// checked after it.
		waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertEquals("Application sent, the invitation code will be mailed to " + email, popup());
		assertTrue(next(form) instanceof SignupStepOneActivity);
	}
}
