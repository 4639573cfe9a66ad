/*
 * Drives activities on Robolectric's main looper the way a phone would, keeping its own back
 * stack. start builds or reorders activities; settle runs the looper and polls for activities
 * started or finished. finishFinished tears finished ones down and hands their result to the one
 * below. run turns text commands into typing, clicks, keys and list items, then settles. stack and
 * requestCodes are parallel lists: index i of both belongs to the same activity, and every add or
 * remove touches both.
 */
package net.pellevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.service.SipService;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does the phone's part for the start command and the tests: runs the main looper while the
 * app's threads work, creates each activity that the app starts (and finishes those it
 * finishes), hands the real SipService's binder to bindService, and types and taps on the
 * screens by the views' id names.
 */
public class Host {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Bottom to top; the last element is the screen the user sees.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The request code each activity was started with, -1 when no result is wanted.
	 */
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	/** The intents of screens outside the app, such as the browser's. */
	public final List<Intent> outside = new ArrayList<Intent>();
	public final SipService service;
	private final PrintStream out;
	/**
	 * How many toasts were already printed, so each new one prints once.
	 */
	private int toastsSeen;
	private Dialog dialogSeen;
	/**
	 * The notifications present at the last settle; a newly posted one is one not in this list.
	 */
	private List<Notification> notificationsSeen = new ArrayList<Notification>();
	/** True while the user has left the app with the Home key. */
	private boolean away;

	public Host(PrintStream out) {
		this.out = out;
		// One service per Host; its binder answers every bindService for SipService, so the app
		// talks to this same instance.
		service = Robolectric.buildService(SipService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				service.onBind(new Intent(app, SipService.class)));
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public Activity launch(Class<? extends Activity> activityClass) {
		return launch(new Intent(app, activityClass));
	}

	public Activity launch(Intent intent) {
		// -1 means a launched screen returns no result to the one below it.
		start(intent, -1);
		return settle(0);
	}

	private void start(Intent intent, int requestCode) {
		// After home the top is already paused and stopped, so it is not stopped a second time.
		if (!stack.isEmpty() && !away) {
			stack.get(stack.size() - 1).pause().stop();
		}
		away = false;
		int i = stack.size() - 1;
		// Searches down from the top for an activity of the intent's class.
		while (i >= 0 && !stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
			i--;
		}
		// Only with FLAG_ACTIVITY_REORDER_TO_FRONT is a found one reused: it moves to the top with
		// its request code and is restarted. Without the flag a new instance is built even when
		// one of that class is already on the stack.
		if (i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			stack.add(stack.remove(i));
			requestCodes.add(requestCodes.remove(i));
			stack.get(stack.size() - 1).restart().resume();
			print();
			return;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup runs create, start, post-create, resume and visible in one go.
			stack.add(Robolectric.buildActivity(c, intent).setup());
			requestCodes.add(requestCode);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		print();
	}

	/**
	 * Lets the main looper and the app's threads run for about ms milliseconds, following every
	 * activity that the app starts or finishes; gives the activity on top.
	 */
	public Activity settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so even settle(0) makes one pass.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult next;
			// Drains every start the top screen asked for; a start changes the top, so current is
			// read again for each one.
			while (current() != null && (next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
				// An intent with no component, such as an ACTION_VIEW of a web address, is for
				// another app: it is recorded in outside and not started.
				if (next.intent.getComponent() == null) {
					outside.add(next.intent);
					out.println("== outside the app: " + next.intent.getAction() + " " + next.intent.getData());
				} else {
					start(next.intent, next.requestCode);
				}
			}
			finishFinished();
			reportToastsAndDialogs();
			reportNotifications();
			// idleFor advances the looper's clock so delayed posts run, and the real sleep gives
			// the app's own threads time to work; each pass takes at least about 10 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		// A last idle runs whatever the threads posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
		return current();
	}

	private void finishFinished() {
		// Walks down from the top so removing index i leaves the lower, unvisited indexes in
		// place. After the top goes, the next one down is the new top, so finished screens stacked
		// together are each handled as top: with C and D finishing on A, B, C, D, D goes, C is
		// resumed, then C goes too and B is resumed.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (!c.get().isFinishing()) {
				continue;
			}
			boolean top = i == stack.size() - 1;
			// Only the top is still running; lower screens were stopped when they were covered.
			if (top) {
				c.pause().stop();
			}
			c.destroy();
			stack.remove(i);
			int requestCode = requestCodes.remove(i);
			if (top && !stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				// onActivityResult is protected, hence the reflective call; it is only made for
				// screens started for a result.
				if (requestCode >= 0) {
					ReflectionHelpers.callInstanceMethod(Activity.class, below.get(), "onActivityResult",
							ClassParameter.from(int.class, requestCode),
							ClassParameter.from(int.class, shadowOf(c.get()).getResultCode()),
							ClassParameter.from(Intent.class, shadowOf(c.get()).getResultIntent()));
				}
				below.restart().resume();
				print();
			}
		}
	}

	private void reportToastsAndDialogs() {
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			out.println("== toast: " + toastText());
		}
		Dialog dialog = dialog();
		// Compared by identity, so each dialog instance prints once however long it shows.
		if (dialog != null && dialog != dialogSeen) {
			dialogSeen = dialog;
			out.println("== dialog " + dialog.getClass().getSimpleName());
			describe(dialog.getWindow().getDecorView(), "   ");
		}
	}

	private void reportNotifications() {
		List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
		for (Notification n : shown) {
			if (!notificationsSeen.contains(n)) {
				out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
			}
		}
		// Prints the empty state only when the last notification goes away, not on every pass.
		if (shown.isEmpty() && !notificationsSeen.isEmpty()) {
			out.println("== notifications: none");
		}
		notificationsSeen = shown;
	}

	public NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The text of the last toast shown. */
	public static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		String text = ShadowToast.getTextOfLatestToast();
		// A toast with its own view has no plain text; the texts of all its TextViews are joined
		// instead.
		if (text == null && toast.getView() != null) {
			text = texts(toast.getView());
		}
		return text;
	}

	/** The dialog that shows, or null. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog stays set after it is dismissed, so only a showing one counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Prints the screen on top: its activity and the texts it shows. */
	public void print() {
		Activity a = current();
		if (a != null) {
			out.println("== " + a.getClass().getSimpleName());
			describe(a.getWindow().getDecorView(), "   ");
		}
	}

	private void describe(View v, String indent) {
		// Hidden views and everything inside them are left out.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Views without an id print without a name.
			String name = v.getId() > 0 ? idName(v.getId()) + ": " : "";
			String kind = v instanceof EditText ? "[" + t.getText() + "]"
					: v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t.getText()
					: t.getText().toString();
			// An empty EditText still prints, as [], so input fields always show up.
			if (kind.length() > 0 || v instanceof EditText) {
				out.println(indent + name + kind);
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), indent);
			}
		}
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	private String idName(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return String.valueOf(id);
		}
	}

	/** The view with that id name, in the dialog that shows or else in the screen on top. */
	public View view(String name) {
		// getIdentifier gives 0 for an unknown name, so the platform's own ids, as in
		// android.R.id, are tried next.
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(name, "id", "android");
		}
		Dialog dialog = dialog();
		// A view in the showing dialog wins over one with the same id on the screen below.
		View v = dialog == null ? null : dialog.findViewById(id);
		if (v == null) {
			v = current().findViewById(id);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + name);
		}
		return v;
	}

	/**
	 * Carries out one command, as a user would, and lets the app run:
	 * type ID TEXT, click ID, item N, longitem N, back, menu, wait MS, launch (the launcher's icon),
	 * home (the Home key), notification (a tap on the last notification posted), show.
	 */
	public void run(String line) {
		// At most three parts, so the text after type ID can hold spaces: type x a b sets "a b".
		String[] w = line.trim().split(" ", 3);
		String verb = w[0];
		if (verb.equals("type")) {
			((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
		} else if (verb.equals("click")) {
			view(w[1]).performClick();
		} else if (verb.equals("item") || verb.equals("longitem")) {
			clickItem(Integer.parseInt(w[1]), verb.equals("longitem"));
		} else if (verb.equals("back")) {
			key(KeyEvent.KEYCODE_BACK);
		} else if (verb.equals("menu")) {
			current().openOptionsMenu();
		} else if (verb.equals("wait")) {
			settle(Long.parseLong(w[1]));
		} else if (verb.equals("launch")) {
			launch(SplashActivity.class);
		} else if (verb.equals("home")) {
			// The top stays on the stack; away tells the next start not to pause it again.
			stack.get(stack.size() - 1).userLeaving().pause().stop();
			away = true;
		} else if (verb.equals("notification")) {
			List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
			try {
				// Sends the content intent of the notification posted last.
				shown.get(shown.size() - 1).contentIntent.send();
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		} else if (verb.equals("show")) {
			print();
		} else {
			// Unknown verbs print the command list and return without settling.
			out.println("commands: type ID TEXT | click ID | item N | longitem N | back | menu | wait MS | launch | home | notification | show | quit");
			return;
		}
		// Every command gives the app 300 ms to react.
		settle(300);
	}

	private void key(int code) {
		Dialog dialog = dialog();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
		if (dialog != null) {
			// A showing dialog takes the key before the screen below it.
			dialog.dispatchKeyEvent(down);
			dialog.dispatchKeyEvent(up);
		} else {
			current().dispatchKeyEvent(down);
			current().dispatchKeyEvent(up);
		}
	}

	private void clickItem(int position, boolean longClick) {
		Dialog dialog = dialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
		AdapterView<?> list = find(root, AdapterView.class);
		if (list != null) {
			// Nothing lays out the views by itself here, so the list would have no row children;
			// it is measured unspecified and given a 480 by 800 frame.
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			// Children are only the rows on screen, so the position counts from the first visible
			// one: position 5 with first visible 3 is child 2.
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			if (longClick) {
				// The long-click listener is called directly with the row, its position and its
				// item id.
				list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
			} else {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
			return;
		}
		// A list of clickable rows, such as the saved accounts' drop-down
		List<View> rows = new ArrayList<View>();
		clickable(root, rows);
		// Rows count in the depth-first order of the clickable views.
		rows.get(position).performClick();
	}

	private static <T> T find(View v, Class<T> type) {
		// The root view itself can match.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void clickable(View v, List<View> rows) {
		// A clickable view is taken whole; its children are not searched.
		if (v.isClickable() && v.getVisibility() == View.VISIBLE) {
			rows.add(v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				clickable(((ViewGroup) v).getChildAt(i), rows);
			}
		}
	}
}
