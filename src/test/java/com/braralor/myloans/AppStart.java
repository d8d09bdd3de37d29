/*
 * Starts a local server, points the app at it through the myloans.server system property, and runs
 * Session under JUnit so that Robolectric can host the app interactively. Session keeps its own
 * back stack of activity controllers. After each command it idles the main looper, mirrors started
 * and finished activities onto that stack, delivers activity results, and echoes printer bytes,
 * outgoing intents and toasts. It then prints the visible view tree, the menus and any dialog,
 * saves a PNG of the top window, and reads one command line. Commands find views by resource id
 * name or by text, walking the decor view tree recursively.
 */
package com.braralor.myloans;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.accounts.Account;
import android.app.DatePickerDialog;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braralor.myloans.guis.Home;
import com.braralor.myloans.sync.SyncService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.ArrayDeque;
import java.util.Deque;

import stubserver.StandInServer;

/**
 * The app's start: runs Home under Robolectric against the stand-in server, prints what the screen
 * shows, writes target/screen.png, and reads a person's taps from standard input:
 * tap ID|TEXT, type ID TEXT, pick ID TEXT, date YYYY-MM-DD, menu TITLE, open CLASS, sync, back, quit.
 */
public class AppStart {

    /**
     * Integer.getInteger falls back to 0 when the port property is absent or not a number.
     */
    public static void main(String[] args) {
        StandInServer server = StandInServer.start(Integer.getInteger("port", 0));
        // Set before JUnit runs Session, so code that reads myloans.server during the session sees
        // this URL.
        System.setProperty("myloans.server", server.baseUrl());
        System.out.println("Servidor de prueba: " + server.baseUrl());
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        // The exit status is the number of failed tests, so 0 means the session ended without a
        // failure.
        System.exit(result.getFailureCount());
    }

    /**
     * Runs as a single Robolectric test so the Android framework shadows exist; native graphics
     * mode lets show() draw real pixels, and the h2400dp qualifier makes the screen 2400dp tall.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h2400dp")
    public static class Session {
        /**
         * Screens opened in this session, newest at the head; peek gives the one shown and acted
         * on.
         */
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        /** Who called startActivityForResult for each screen: its result goes there, as on Android. */
        private final Map<Activity, Activity> requesters = new HashMap<>();
        /** How many of the app's toasts have been printed: each one prints once, repeated or not. */
        private int toastsShown;

        /**
         * Each loop settles the app, prints the screen and reads one command. End of input or quit
         * ends the test normally, while a RuntimeException from a command is printed and the loop
         * goes on.
         */
        @Test
        public void run() throws Exception {
            // The printer is paired before Home is built, so the bonded device already exists when
            // the first screen starts.
            pairPrinter();
            stack.push(Robolectric.buildActivity(Home.class).setup());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                settle();
                show();
                System.out.print("> ");
                System.out.flush();
                String line = in.readLine();
                if (line == null || line.trim().equals("quit")) return;
                try {
                    act(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
        }

        /**
         * Hardware address of the printer device, used both when pairing and when each new socket
         * is prepared.
         */
        private static final String PRINTER = "00:11:22:33:44:55";
        /**
         * Bytes the app has written to the current printer socket; printed counts how many of them
         * settle has already echoed.
         */
        private java.io.ByteArrayOutputStream printer;
        private ShadowBluetoothSocket printerSocket;
        private int printed;

        /** Robolectric's Bluetooth shadows stand in for a paired, switched-on receipt printer. */
        private void pairPrinter() throws Exception {
            // Grants the Bluetooth runtime permissions that adapter and device calls require on
            // recent API levels.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER);
            shadowOf(device).setName("Impresora POS");
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
            // A socket is prepared now, so the first connection the app makes already has a
            // captured output stream.
            newPrinterSocket();
        }

        /** The socket the app opens next to the printer; what it writes shows as [impresora]. */
        private void newPrinterSocket() throws Exception {
            // Clears the Bluetooth device shadows' static state before a new socket is prepared.
            ShadowBluetoothDevice.reset();
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            ShadowBluetoothSocket socket = Shadow.extract(ShadowBluetoothDevice.newInstance(PRINTER)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
            // Writes go straight into the byte buffer instead of a pipe, so no connected reader is
            // needed, and flush does nothing.
            socket.setOutputStream(new PipedOutputStream() {
                @Override public synchronized void write(int b) { bytes.write(b); }
                @Override public synchronized void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
                @Override public void flush() { }
            });
            printer = bytes;
            printerSocket = socket;
            // Counting restarts at zero because the buffer is new.
            printed = 0;
        }

        /**
         * The screen at the head of the stack, the one that commands act on.
         */
        private Activity top() {
            return stack.peek().get();
        }

        /** Lets callbacks arrive and follows the activities that are started or finished. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void settle() throws Exception {
            // The loop ends only after 1.5 seconds pass with nothing new; each start or finish
            // pushes the deadline out again, so chains of starts are followed to the end.
            long quiet = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < quiet) {
                // Runs every task posted to the main looper so far, so callbacks posted from
                // background work reach the UI.
                shadowOf(Looper.getMainLooper()).idle();
                Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
                // Takes every start recorded since the last pass, then clears the record so that
                // none is handled twice.
                for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) started.push(r);
                shadowOf(top()).clearNextStartedActivities();
                for (ShadowActivity.IntentForResult r : started) {
                    quiet = System.currentTimeMillis() + 1500;
                    // An intent without a component is implicit, such as a share or a view, and it
                    // is reported instead of started.
                    if (r.intent.getComponent() == null) {
                        shared(r.intent);
                        continue;
                    }
                    // Robolectric records a requestCode of -1 for a plain startActivity, so only
                    // startActivityForResult calls look for a requester.
                    Activity requester = r.requestCode >= 0 ? requester() : null;
                    // A CLEAR_TASK start drops every screen on the stack, as Android does, so the
                    // new screen becomes the only one.
                    if ((r.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) stack.clear();
                    Class cls = Class.forName(r.intent.getComponent().getClassName());
                    // A screen whose setup throws is reported and skipped; the stack stays as it
                    // was, apart from a task that was already cleared.
                    try {
                        stack.push(Robolectric.buildActivity(cls, r.intent).setup());
                    } catch (RuntimeException e) {
                        System.out.println("! " + cls.getSimpleName() + " se detuvo: " + e);
                        continue;
                    }
                    // Remembered so that the started screen's result goes back to the screen that
                    // asked for it when it finishes.
                    if (requester != null) requesters.put(top(), requester);
                    quiet = System.currentTimeMillis() + 1500; // a slow setup still gets its own starts followed
                }
                ActivityController<? extends Activity> finished = null;
                // The last remaining screen is never removed. Iteration runs from top to bottom
                // and keeps the last match, so the finishing screen nearest the bottom is taken,
                // one per pass.
                if (stack.size() > 1) for (ActivityController<? extends Activity> c : stack) if (c.get().isFinishing()) finished = c;
                if (finished != null) {
                    boolean wasTop = finished == stack.peek();
                    stack.remove(finished);
                    // The lifecycle is run down to destroy before any result is delivered.
                    Activity done = finished.pause().stop().destroy().get();
                    Activity requester = requesters.remove(done);
                    // receiveResult looks up the request code recorded for the finished screen's
                    // intent and calls the requester's onActivityResult with the code and data
                    // that screen set.
                    if (requester != null) shadowOf(requester).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    // Only removing the top screen uncovers another one, which is resumed;
                    // removing a hidden screen leaves the top alone.
                    if (wasTop) stack.peek().resume();
                    quiet = System.currentTimeMillis() + 1500;
                }
                // Only bytes added since the last echo are printed.
                if (printer.size() > printed) {
                    byte[] all = printer.toByteArray();
                    String text = new String(all, printed, all.length - printed, StandardCharsets.UTF_8);
                    // Removes runs of control bytes other than newline, along with one letter, !
                    // or @ right after such a run and then one byte from 0 to 3.
                    System.out.println("[impresora] " + text.replaceAll("[\\x00-\\x09\\x0B-\\x1F]+[a-zA-Z!@]?[\\x00-\\x03]?", ""));
                    printed = all.length;
                }
                // The shadow socket's private state is read by reflection; once the app closes the
                // socket, a fresh one is prepared so the next print can connect.
                if ("CLOSED".equals(String.valueOf(ReflectionHelpers.<Object>getField(printerSocket, "state")))) newPrinterSocket();
                // A short sleep gives background threads time to post to the main looper before
                // the next idle.
                Thread.sleep(50);
            }
        }

        /** The screen that called startActivityForResult just now (Android's Activity.mStartedActivity). */
        private Activity requester() {
            // Android sets mStartedActivity when startActivityForResult is called with a
            // non-negative code. Clearing it here matches each flag to one start only, and the
            // first flagged screen from the top wins.
            for (ActivityController<? extends Activity> c : stack) {
                if (ReflectionHelpers.<Boolean>getField(c.get(), "mStartedActivity")) {
                    ReflectionHelpers.setField(c.get(), "mStartedActivity", false);
                    return c.get();
                }
            }
            // Null when no screen has the flag; no result is then delivered for that start.
            return null;
        }

        /** An intent that leaves the app (the share chooser, ACTION_SEND, ACTION_VIEW) and what it carries. */
        private void shared(Intent i) {
            // A chooser wraps the real intent in EXTRA_INTENT, so the inner one, when present,
            // supplies the type and the stream.
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent carrier = inner != null ? inner : i;
            Uri uri = carrier.getParcelableExtra(Intent.EXTRA_STREAM);
            // Without an attached stream, the intent's data URI, as used by ACTION_VIEW, is
            // reported.
            if (uri == null) uri = carrier.getData();
            StringBuilder line = new StringBuilder(i.getAction() + (inner != null ? " -> " + inner.getAction() : "") + ", " + carrier.getType());
            if (uri != null) {
                line.append(", ").append(uri.getLastPathSegment());
                // Opening the URI through the content resolver reports its size. An unreadable or
                // missing file shows up with its error instead of stopping the session.
                try (ParcelFileDescriptor file = top().getContentResolver().openFileDescriptor(uri, "r")) {
                    line.append(", ").append(file.getStatSize()).append(" bytes");
                } catch (Exception e) {
                    line.append(", no se puede leer (").append(e.getMessage()).append(")");
                }
            }
            System.out.println("[compartir] " + line);
        }

        /**
         * The most recent dialog, but only while it is showing; a dismissed one yields null, so
         * commands go to the activity.
         */
        private Dialog dialog() {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        }

        private View root() {
            // Views are looked up inside the open dialog when there is one, otherwise in the top
            // screen.
            return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        }

        /**
         * Prints the top screen's views, then any dialog, the visible options menu items, an open
         * popup menu and any new toasts. It then saves the top window as target/screen.png, which
         * holds the activity window only, not the dialog.
         */
        private void show() throws Exception {
            System.out.println("==== " + top().getClass().getSimpleName() + " - " + top().getTitle());
            print(top().getWindow().getDecorView(), "");
            if (dialog() != null) {
                System.out.println("---- diálogo");
                print(dialog().getWindow().getDecorView(), "");
            }
            Menu menu = optionsMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) items.append(" | ").append(menu.getItem(i).getTitle());
            }
            // Every title is preceded by " | ", so substring(2) keeps one leading space; for items
            // A and B the builder holds " | A | B" and the line printed is "[menú] A | B".
            if (items.length() > 0) System.out.println("[menú]" + items.substring(2));
            android.widget.ListView popup = popupMenu();
            if (popup != null) {
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < popup.getAdapter().getCount(); i++) shown.append(" | ").append(((MenuItem) popup.getAdapter().getItem(i)).getTitle());
                System.out.println("[menú emergente]" + shown.substring(2));
            }
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // toastsShown carries over between screens and commands, so each toast recorded by the
            // application is printed once.
            for (; toastsShown < toasts.size(); toastsShown++) {
                ShadowToast toast = Shadow.extract(toasts.get(toastsShown));
                System.out.println("[aviso] " + ReflectionHelpers.getField(toast, "text"));
            }
            View v = top().getWindow().getDecorView();
            // A window that has not been laid out has size 0, which createBitmap rejects, so each
            // side is at least 1 pixel.
            int w = Math.max(v.getWidth(), 1), h = Math.max(v.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bitmap));
            // The path is relative to the working directory; FileOutputStream throws if the target
            // folder does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        /** The list of a popup menu showing now (a window of its own holding menu items), or null. */
        @SuppressWarnings("unchecked")
        private android.widget.ListView popupMenu() {
            try {
                // Popup windows are separate root views held by the framework's
                // WindowManagerGlobal singleton, whose mViews list is read by reflection.
                Class<?> global = Class.forName("android.view.WindowManagerGlobal");
                Object instance = global.getMethod("getInstance").invoke(null);
                java.lang.reflect.Field views = global.getDeclaredField("mViews");
                views.setAccessible(true);
                // A copy is walked, so changes to the live list during the scan do not affect it.
                java.util.List<View> roots = new java.util.ArrayList<>((java.util.List<View>) views.get(instance));
                // Roots are walked newest first, so the most recently added shown window that
                // holds a menu list wins.
                for (int i = roots.size() - 1; i >= 0; i--) {
                    android.widget.ListView l = menuList(roots.get(i));
                    if (l != null && roots.get(i).isShown()) return l;
                }
            } catch (ReflectiveOperationException e) {
                // A framework without this method or field makes the call fail with an exception
                // instead of quietly reporting no popup.
                throw new IllegalStateException(e);
            }
            return null;
        }

        /**
         * A ListView counts as a menu only when its adapter's first item is a MenuItem, so an
         * empty list is never a menu; the search is depth first and returns the first match.
         */
        private static android.widget.ListView menuList(View v) {
            if (v instanceof android.widget.ListView) {
                android.widget.ListAdapter a = ((android.widget.ListView) v).getAdapter();
                if (a != null && a.getCount() > 0 && a.getItem(0) instanceof MenuItem) return (android.widget.ListView) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    android.widget.ListView l = menuList(((ViewGroup) v).getChildAt(i));
                    if (l != null) return l;
                }
            }
            return null;
        }

        /** The options menu; screens whose onCreateOptionsMenu does not call super get theirs built here. */
        private Menu optionsMenu() {
            // A menu built here is rebuilt on every call, and a false from onCreateOptionsMenu
            // means the screen has no menu, so nothing is printed or matched.
            Menu menu = shadowOf(top()).getOptionsMenu();
            if (menu == null) {
                menu = new androidx.appcompat.view.menu.MenuBuilder(top());
                if (!top().onCreateOptionsMenu(menu)) return null;
                top().onPrepareOptionsMenu(menu);
            }
            return menu;
        }

        private static String name(View v) {
            try {
                // Gives "#entry " with a trailing space, such as "#btnIniciarJornada ", which find
                // compares exactly; an id that has no resource entry makes the lookup throw and
                // yields an empty name.
                return v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
            } catch (RuntimeException e) {
                return "";
            }
        }

        private void print(View v, String indent) {
            // A view that is not VISIBLE is skipped together with all of its children, so gone or
            // invisible parts never print and can never be matched.
            if (v.getVisibility() != View.VISIBLE) return;
            // The most specific types are tested first: EditText and CompoundButton are both
            // TextViews, so they must come before the plain TextView case.
            if (v instanceof EditText) {
                // Printed as [text] followed by the hint, and then "! error" when the field has an
                // error set.
                System.out.println(indent + name(v) + "[" + ((EditText) v).getText() + "] " + orEmpty(((EditText) v).getHint())
                        + (((EditText) v).getError() != null ? " ! " + ((EditText) v).getError() : ""));
            } else if (v instanceof CompoundButton) {
                System.out.println(indent + name(v) + (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + ((TextView) v).getText());
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                // Clickable text is wrapped in angle brackets, marking it as something tap can
                // press.
                System.out.println(indent + name(v) + (v.isClickable() ? "<" + ((TextView) v).getText() + ">" : ((TextView) v).getText()));
            } else if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < ((Spinner) v).getCount(); i++) items.append(" | ").append(((Spinner) v).getItemAtPosition(i));
                // substring(3) drops the first " | ", so choices A and B print as "{A} de: A | B";
                // a disabled spinner shows only its choice, since pick refuses it.
                System.out.println(indent + name(v) + "{" + ((Spinner) v).getSelectedItem() + "}" + (v.isEnabled() ? " de: " + items.substring(3) : ""));
            } else if (v.isClickable() && !name(v).isEmpty()) {
                System.out.println(indent + name(v) + "<pulsable>");
            }
            // A spinner's child views repeat its selected item, which is already printed, so they
            // are not walked.
            if (v instanceof ViewGroup && !(v instanceof Spinner)) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + " ");
            }
        }

        private static String orEmpty(CharSequence s) {
            return s == null ? "" : s.toString();
        }

        /** The visible view with the id name given, else the one with that text. */
        private View find(View root, String key) {
            // Id names take priority: the whole tree is searched by id first, and only when
            // nothing matches is it searched by text.
            View v = find(root, key, true);
            return v != null ? v : find(root, key, false);
        }

        private View find(View v, String key, boolean byId) {
            if (v.getVisibility() != View.VISIBLE) return null;
            // Text matching uses only the first line, trimmed and ignoring case, so a view showing
            // "Save\nmore" matches the key save.
            if (byId ? name(v).equals("#" + key + " ") : v instanceof TextView && ((TextView) v).getText().toString().split("\n")[0].trim().equalsIgnoreCase(key)) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View found = find(((ViewGroup) v).getChildAt(i), key, byId);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private void act(String line) {
            // Split into at most three parts, so the third keeps its spaces; for example "type
            // note two words" gives type, note and "two words".
            String[] parts = line.split(" ", 3);
            switch (parts[0]) {
                case "tap": {
                    // Everything after the word tap is the key, so texts with spaces work; an open
                    // popup menu is searched by title before the screen.
                    String key = line.substring(4).trim();
                    android.widget.ListView popup = popupMenu();
                    for (int i = 0; popup != null && i < popup.getAdapter().getCount(); i++) {
                        if (((MenuItem) popup.getAdapter().getItem(i)).getTitle().toString().equalsIgnoreCase(key)) {
                            popup.performItemClick(popup.getAdapter().getView(i, null, popup), i, popup.getAdapter().getItemId(i));
                            return;
                        }
                    }
                    View v = find(root(), key);
                    if (v == null) throw new IllegalArgumentException("no hay " + key);
                    View item = v;
                    while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
                    // A non-clickable view inside a list row becomes a row tap through
                    // performItemClick, so the list's item listener runs; a clickable view gets
                    // its own click.
                    if (item.getParent() instanceof AdapterView && !v.isClickable()) {
                        AdapterView<?> list = (AdapterView<?>) item.getParent();
                        int pos = list.getPositionForView(item);
                        list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
                    } else {
                        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                        v.performClick();
                    }
                    break;
                }
                case "type": {
                    View v = find(root(), parts[1]);
                    if (!(v instanceof EditText)) throw new IllegalArgumentException("no hay campo " + parts[1]);
                    ((EditText) v).setText(parts.length > 2 ? parts[2] : "");
                    break;
                }
                case "menu": {
                    // Only visible items are matched, by title and ignoring case; Robolectric then
                    // clicks the item by its id.
                    String title = line.substring(5).trim();
                    Menu menu = optionsMenu();
                    for (int i = 0; menu != null && i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (item.isVisible() && item.getTitle().toString().equalsIgnoreCase(title)) {
                            shadowOf(top()).clickMenuItem(item.getItemId());
                            return;
                        }
                    }
                    throw new IllegalArgumentException("no hay menú " + title);
                }
                case "pick": {
                    View v = find(root(), parts[1]);
                    if (!(v instanceof Spinner) || !v.isEnabled()) throw new IllegalArgumentException("no hay lista " + parts[1]);
                    // Items are compared by their string form, ignoring case, and the first match
                    // is selected.
                    String text = parts.length > 2 ? parts[2] : "";
                    for (int i = 0; i < ((Spinner) v).getCount(); i++) {
                        if (String.valueOf(((Spinner) v).getItemAtPosition(i)).equalsIgnoreCase(text)) {
                            ((Spinner) v).setSelection(i);
                            return;
                        }
                    }
                    throw new IllegalArgumentException("no hay " + text + " en " + parts[1]);
                }
                case "date": {
                    if (!(dialog() instanceof DatePickerDialog)) throw new IllegalArgumentException("no hay calendario");
                    // LocalDate.parse needs the ISO form YYYY-MM-DD and throws otherwise; months
                    // count from 1 there but from 0 for DatePickerDialog, so month 3 goes in as 2.
                    LocalDate date = LocalDate.parse(parts[1]);
                    ((DatePickerDialog) dialog()).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
                    break;
                }
                case "open": {
                    // The class name is taken relative to the app package, so "open guis.Home"
                    // starts com.braralor.myloans.guis.Home; the package manager check rejects
                    // screens that are not registered.
                    Intent i = new Intent().setClassName(top().getPackageName(), top().getPackageName() + "." + parts[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (top().getPackageManager().resolveActivity(i, 0) == null) throw new IllegalArgumentException("no hay pantalla registrada " + parts[1]);
                    // Extras in the form am start takes them: --es KEY TEXT, --ei KEY NUMBER (no spaces).
                    String[] extras = parts.length > 2 ? parts[2].trim().split("\\s+") : new String[0];
                    // Extras are read in triples, so "--es key text --ei id 7" puts a string and
                    // an int; a flag with no value left after it is rejected.
                    for (int k = 0; k < extras.length; k += 3) {
                        if (k + 2 >= extras.length) throw new IllegalArgumentException("falta el valor de " + extras[k]);
                        if (extras[k].equals("--es")) i.putExtra(extras[k + 1], extras[k + 2]);
                        else if (extras[k].equals("--ei")) i.putExtra(extras[k + 1], Integer.parseInt(extras[k + 2]));
                        else throw new IllegalArgumentException("no se entiende " + extras[k]);
                    }
                    // The start is only recorded here; the next settle picks it up and builds the
                    // screen.
                    top().startActivity(i);
                    break;
                }
                case "sync":
                    sync();
                    break;
                case "back":
                    // A showing dialog is closed first, as the device back key would do, and only
                    // otherwise does back reach the top screen.
                    if (dialog() != null) dialog().dismiss(); else top().onBackPressed();
                    break;
                default:
                    // Any unknown command prints the list of commands and changes nothing.
                    System.out.println("órdenes: tap ID|TEXTO, type ID TEXTO, pick ID TEXTO, date AAAA-MM-DD, menu TÍTULO, open CLASE [--es CLAVE TEXTO] [--ei CLAVE NÚMERO], sync, back, quit");
            }
        }

        /** As Android's sync manager does: binds SyncService and starts its adapter's sync. */
        private void sync() {
            // The service is created and bound with the sync adapter action to obtain the
            // adapter's binder.
            IBinder binder = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
            ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the sync manager runs as the system
            try {
                // startSync is called through the binder interface; onFinished prints the
                // SyncResult that the adapter reports.
                ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                    @Override public void sendHeartbeat() { }
                    @Override public void onFinished(SyncResult result) { System.out.println("[sincronización] " + result); }
                }, "com.braralor.myloans", new Account("Mis Préstamos", "com.braralor.myloans"), new Bundle());
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            } finally {
                // The calling uid is reset in finally, so later binder calls do not appear to come
                // from the system.
                ShadowBinder.reset();
            }
        }
    }
}
