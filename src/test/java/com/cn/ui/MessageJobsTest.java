/*
 * Checks the message centre and the polling service against the backend, with messages left
 * directly through CoachActions.leaveMessage for the logged-in user. The first test pages through
 * the list and taps the four newest messages to see which activity each link starts. The second
 * checks the alarm the app's start sets, runs PollingService once, and then checks the saved
 * Message rows and the posted notification.
 */
package com.cn.ui;

import static com.cn.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;

import com.cn.CnApplication;
import com.cn.PollingService;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.CoachActions;
import com.cn.model.Message;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/** M1: the user's messages, newest first, a page at a time; each kind of link opens its screen. */
	@Test
	public void messageCentreOpensWhatEachMessageLinksTo() throws Exception {
		Account me = TestBackend.login(1);
		String s = CoachActions.SCHEME;
		// 19 old messages plus 4 new ones make 23. The first page holds 20, and pulling up loads
		// the last 3. Newest first puts the announcement at index 0 and "旧消息1" at index 22.
		for (int i = 1; i <= 19; i++)
			CoachActions.leaveMessage(me.id, "旧消息" + i, "", s + "faq?id=" + i);
		CoachActions.leaveMessage(me.id, "新回复", "教练回复了你的提问", s + "faq?id=7");
		CoachActions.leaveMessage(me.id, "学员申请", "申请成为你的学员", s + "addStudent?uid=5");
		CoachActions.leaveMessage(me.id, "申请已通过", "已同意你成为TA的学员", s + "approveStudent?coach_uid=3");
		CoachActions.leaveMessage(me.id, "公告", "新活动", "https://app.coachvideo.example/web.php?a=Activity");
		MessageCenterActivity activity = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
		AdapterView<?> list = (AdapterView<?>) ((PullToRefreshBase<?>) activity.findViewById(R.id.messageListView)).getRefreshableView();
		waitFor(() -> list.getAdapter().getCount() == 20);
		assertEquals("公告", ((Message) list.getAdapter().getItem(0)).getTitle());
		MoneyJobsTest.pullUp((PullToRefreshListView) activity.findViewById(R.id.messageListView));
		waitFor(() -> list.getAdapter().getCount() == 23);
		assertEquals("旧消息1", ((Message) list.getAdapter().getItem(22)).getTitle());

		// In list order: the web link opens SimpleWebActivity, approveStudent opens
		// AddCoachActivity, addStudent opens AgreeStudentActivity, and faq opens
		// QuestionTalkActivity.
		String[] screens = { SimpleWebActivity.class.getName(), AddCoachActivity.class.getName(),
				AgreeStudentActivity.class.getName(), QuestionTalkActivity.class.getName() };
		for (int i = 0; i < 4; i++) {
			list.performItemClick(null, i, i);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i], next.getComponent().getClassName());
		}
	}

	/** M2: the app's start sets the polling alarm; a run saves the new messages and posts the notification. */
	@Test
	public void pollingSavesTheNewMessagesAndNotifies() throws Exception {
		Context app = CnApplication.getInstance();
		// The app's start has already scheduled an alarm whose PendingIntent targets
		// PollingService.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(PollingService.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		Account me = TestBackend.login(1);
		CoachActions.leaveMessage(me.id, "学员申请", "申请成为你的学员", CoachActions.SCHEME + "addStudent?uid=9");
		CoachActions.leaveMessage(me.id, "新回复", "教练回复了你的提问", CoachActions.SCHEME + "faq?id=3");
		// Runs one polling round with flags 0 and startId 1. settle then waits for the round's
		// worker thread to end.
		Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		TestBackend.settle();
		// Both new messages are stored locally under this user's id.
		assertEquals(2, DataSupport.where("userId=?", "" + me.id).count(Message.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both messages lead to a single notification, whose content intent opens
		// MessageCenterActivity.
		waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertNotNull(n.contentIntent);
		assertEquals(MessageCenterActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
