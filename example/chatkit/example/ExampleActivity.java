/*
 * Builds a chat screen from three intent extras: the peer id becomes the title, the user id and
 * password go to IMMyself, and IMManager logs in. The chat view is created only inside the login
 * success callback. Until then the activity has no content view and chatView stays null, so
 * onActivityResult forwards results only once the view exists. A failed login is printed and
 * leaves the screen empty.
 */
package chatkit.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.api.IMManager;
import imsdk.data.IMMyself;
import imsdk.views.IMChatView;

/**
 * The SDK's example: inits with an app key, logs the user in (registering a new account) and
 * then shows a conversation with the peer. Extras: "userId", "password", "peerId".
 */
public class ExampleActivity extends Activity {
	/**
	 * Null until the login succeeds; ExampleRun polls this field to know when the chat screen is
	 * ready.
	 */
	IMChatView chatView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		setTitle("Chat with " + intent.getStringExtra("peerId"));
		IMManager.init(this, "exampleappkey", null);
		IMMyself.setCustomUserID(intent.getStringExtra("userId"));
		IMMyself.setPassword(intent.getStringExtra("password"));
		IMManager.login(true, 10, new IMMyself.OnActionListener() {
			public void onSuccess() {
				System.out.println("login: ok (" + IMMyself.getCustomUserID() + ")");
				chatView = new IMChatView(ExampleActivity.this, intent.getStringExtra("peerId"));
				setContentView(chatView);
			}

			public void onFailure(String error) {
				System.out.println("login: failed: " + error);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (chatView != null) {
			chatView.onActivityResult(requestCode, resultCode, data);
		}
	}
}
