/*
 * Drives the password reset screen through its phone path against the test server, then checks the
 * outcome by logging in. The first test registers an account and takes its code from the server's
 * record. It sets a matching new password and confirms on the password login screen that the old
 * password is refused and the new one works. The second test checks two refusals: an unregistered
 * phone gets no code, and two different passwords leave the screen open.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 30: reset the password on the phone tab. */
public class FindPasswordActivityTest extends ServerTestBase {

	/**
	 * Shared by both tests; the cast means each id passed must name an EditText in that activity's
	 * layout.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void codeThenNewPasswordTwiceReplacesTheOldPassword() throws Exception {
		registerUser("13700000001", "oldpass1");
		final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(find, R.id.find_password_account_edit, "13700000001");
		find.findViewById(R.id.find_password_phone_getkey_btn).performClick();
		// The code is read from the server rather than typed by hand, so the submit can only pass
		// once the server has recorded a code for this phone.
		waitFor(() -> server.lastCode("13700000001") != null);
		type(find, R.id.find_password_key_edit, server.lastCode("13700000001"));
		find.findViewById(R.id.find_password_phone_submit_bn).performClick();
		waitFor(() -> find.findViewById(R.id.find_password_set_group).getVisibility() == View.VISIBLE);
		// Passing the code check must not log the user in; the default of true makes a missing key
		// fail this assertion as well.
		assertFalse(app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE).getBoolean("isLogined", true));

		type(find, R.id.find_password_pwd1_edit, "newpass1");
		type(find, R.id.find_password_pwd2_edit, "newpass1");
		find.findViewById(R.id.find_password_set_submit_bn).performClick();
		waitFor(find::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		final LoginWnwActivity wnw = Robolectric.buildActivity(LoginWnwActivity.class).setup().get();
		type(wnw, R.id.login_wnw_account_edit, "13700000001");
		type(wnw, R.id.login_wnw_password_edit, "oldpass1");
		// Cleared so that the wait below matches the refusal caused by this click and not the
		// earlier success toast.
		ShadowToast.reset();
		wnw.findViewById(R.id.login_wnw_login_bn).performClick();
		waitFor(() -> "账号或密码输入错误".equals(ShadowToast.getTextOfLatestToast()));
		type(wnw, R.id.login_wnw_password_edit, "newpass1");
		wnw.findViewById(R.id.login_wnw_login_bn).performClick();
		waitFor(wnw::isFinishing);
	}

	@Test
	public void unknownPhoneAndDifferentPasswordsAreRefused() throws Exception {
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(find, R.id.find_password_account_edit, "13700000009");
		find.findViewById(R.id.find_password_phone_getkey_btn).performClick();
		waitFor(() -> "手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.lastCode("13700000009"));

		type(find, R.id.find_password_pwd1_edit, "newpass1");
		type(find, R.id.find_password_pwd2_edit, "newpass2");
		find.findViewById(R.id.find_password_set_submit_bn).performClick();
		assertEquals("请输入相同密码", ShadowToast.getTextOfLatestToast());
		assertFalse(find.isFinishing());
	}
}
