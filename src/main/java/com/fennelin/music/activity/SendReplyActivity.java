/*
 * Composes and submits a reply in a song-menu group's comment thread. One of two static
 * startActivity overloads builds an AppSongmenuGroupComment from either a group or a message. It
 * fills in the current user as creator and, where known, a target user, then passes the comment as
 * a serializable extra. onCreate restores the comment and puts a length filter on the text field,
 * and the header's submit button runs doFeedBack, which checks for text and a network.
 * sendFeedBack then copies the text into the comment and hands it to MusicHttpApi.sendReply with
 * mCreateListener, which finishes with RESULT_OK when the server answers "true".
 */
package com.fennelin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.bean.AppMessage;
import com.fennelin.music.bean.AppSongmenuGroup;
import com.fennelin.music.bean.AppSongmenuGroupComment;
import com.fennelin.music.bean.AppUser;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.OnRequestListener;

public class SendReplyActivity extends BaseActivity {
	private static final String KEY_DATA = "AppSongmenuGroupComment";
	public EditText mEtSuggest;
	private AppSongmenuGroupComment mAppSongmenuGroupComment;
	/**
	 * Response handler for the reply request. It shows nothing unless statusCode is 1 with a
	 * non-null body, so any other outcome shows no message and leaves the screen open.
	 */
	public OnRequestListener mCreateListener = new OnRequestListener() {

		@Override
		public void onResponse(String taskId, final int statusCode,
				final Object objects, int reason) {
			// The work is posted through mHandler so the Toast, setResult and finish run on the
			// Handler's thread. That is the UI thread, because the field is set up while the
			// activity is constructed.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// status code 1 means the request succeeded
					if (statusCode == 1
							&& objects != null) {
						// The body is cast to String and compared ignoring case, so "true" and
						// "TRUE" both count as success; any other text shows the failure Toast.
						if (((String) objects).equalsIgnoreCase("true")) {
							Toast.makeText(getApplicationContext(), "回复成功",
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK, null);
							SendReplyActivity.this.finish();
						} else {
							Toast.makeText(getApplicationContext(), "回复失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

		}
	};

	Handler mHandler = new Handler();

	/**
	 * Opens the reply screen for a group only when the group is non-null and
	 * UserUtils.getUserInfo(context, true) returns a user; otherwise nothing starts. The target id
	 * and nickname come from the group's creator and stay unset when it has none.
	 */
	public static void startActivity(Context context,
			AppSongmenuGroup appSongmenuGroup) {
		if (appSongmenuGroup != null
				&& UserUtils.getUserInfo(context, true) != null) {
			AppSongmenuGroupComment comment = new AppSongmenuGroupComment();
			comment.setSongGroupId(appSongmenuGroup.getSongGroupId());
			comment.setSongmenuId(appSongmenuGroup.getSongmenuId());
			comment.setCreatorNickname(UserUtils.getUserInfo(context, false)
					.getNickName());
			if (appSongmenuGroup.getCreateUser() != null) {
				comment.setTargetNickname(appSongmenuGroup.getCreateUser()
						.getNickName());
				comment.setTarget(appSongmenuGroup.getCreateUser().getUserId());
			}
			comment.setCreator(UserUtils.getUserInfo(context, false)
					.getUserId());
			Intent intent = new Intent(context, SendReplyActivity.class);
			intent.putExtra(KEY_DATA, comment);
			context.startActivity(intent);
		}
	}

	/**
	 * Works like the group overload, but the thread ids come from the message and the target is
	 * its producer; with no producer, the target fields stay unset.
	 */
	public static void startActivity(Context context, AppMessage appMessage) {
		if (appMessage != null
				&& UserUtils.getUserInfo(context, true) != null) {
			AppSongmenuGroupComment comment = new AppSongmenuGroupComment();
			AppUser appUser = appMessage.getProducer();
			comment.setSongGroupId(appMessage.getSongGroupId());
			comment.setSongmenuId(appMessage.getSongmenuId());
			comment.setCreatorNickname(UserUtils.getUserInfo(context, false)
					.getNickName());
			comment.setCreator(UserUtils.getUserInfo(context, false)
					.getUserId());
			if (appUser != null) {
				comment.setTarget(appMessage.getProducer().getUserId());
				comment.setTargetNickname(appMessage.getProducer()
						.getNickName());
			}

			Intent intent = new Intent(context, SendReplyActivity.class);
			intent.putExtra(KEY_DATA, comment);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);

		// The comment built by startActivity; sendFeedBack later writes the entered text into it
		// before sending.
		mAppSongmenuGroupComment = (AppSongmenuGroupComment) getIntent()
				.getSerializableExtra(KEY_DATA);
		mEtSuggest = (EditText) findViewById(R.id.etSuggest);

		mEtSuggest.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				// Blocks new input once the field already holds 50 or more characters by returning
				// an empty replacement. sendFeedBack checks the 1 to 50 range again before
				// sending.
				if (dest.length() >= 50) {
					Toast.makeText(SendReplyActivity.this, "请输入50个字内的内容",
							Toast.LENGTH_SHORT).show();
					source = "";
				}
				return source;
			}
		} });
		initHeader();
	}

	public void initHeader() {
		Header header = (Header) findViewById(R.id.header);
		if (header != null) {
			header.setTitle("回复", false);
			header.setLeftBtn(R.drawable.back_selector,
					new OnBackClickListener());
			header.setRightBtn(R.drawable.btn_blue_selector, "提交",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							doFeedBack();
						}
					});
		}
	}

	private void doFeedBack() {
		// The empty-field check comes before the network check, so the "say something" prompt
		// takes priority over the no-network message.
		if (mEtSuggest.getText() != null
				&& mEtSuggest.getText().toString().length() > 0) {
			if (CommonUtils.isHasNetwork(SendReplyActivity.this)) {
				sendFeedBack(mEtSuggest.getText().toString());
			} else {
				Toast.makeText(SendReplyActivity.this, "当前无可用的网络!",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(SendReplyActivity.this, "想说点什么!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * @param msg
	 */
	private void sendFeedBack(String msg) {
		// Example: a 51-character text shows the range Toast and sends nothing, while text of 1 to
		// 50 characters passes.
		if (msg.length() < 1 || msg.length() > 50) {
			Toast.makeText(SendReplyActivity.this, "请输入1个字以上，50个字内的内容",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Reads the field again instead of using msg; both hold the same text here. Appending
			// "" turns the Editable into a String.
			mAppSongmenuGroupComment.setComment(mEtSuggest.getText() + "");
			MusicHttpApi.sendReply(getApplicationContext(), mAppSongmenuGroupComment,
					mCreateListener);
		}
	}
}
