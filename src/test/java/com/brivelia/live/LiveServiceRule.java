/*
 * A JUnit rule around each test. before() resets process-wide state (the animation clock,
 * PopupAdManager's instance), starts LiveServiceStandIn over a data folder on port 0 and stores
 * its base URL in the app's preferences. after() exits every activity it started, stops the
 * service and resets caches. In between, tests start activities with startLive(), send keys with
 * press() or side(), and wait with advanceUntil or waitFor, which step the main looper and sleep
 * so worker threads can reach the service. startLive() and press() record the service's request
 * count in mark, so opened() and plays() see only requests made after the latest start or key.
 */
package com.brivelia.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.support.v4.content.FileProvider;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.standin.LiveServiceStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Starts the live service stand-in on a free loopback port with the test data and points the app at it. */
public class LiveServiceRule extends ExternalResource {
    /**
     * Set in before(); null until then.
     */
    public Application app;
    /**
     * Started in before() and stopped in after(); its request log feeds opened() and
     * requestsFor().
     */
    public LiveServiceStandIn service;
    /**
     * Exactly one of data and folder is non-null; before() uses folder when it is given, else the
     * class resource that data names.
     */
    private final String data;
    private final File folder;
    /**
     * Controllers from startLive(), so that after() can exit any activity a test left open.
     */
    private final List<ActivityController<VstLiveActivity>> started = new ArrayList<>();
    private int mark;// requests the service had got before the last start or key

    public LiveServiceRule() {
        this("/livedata");
    }

    /** with the test data of another resource folder */
    public LiveServiceRule(String data) {
        this.data = data;
        this.folder = null;
    }

    /** with the data of a folder, e.g. the sample data stubs/live-data */
    public LiveServiceRule(File folder) {
        this.data = null;
        this.folder = folder;
    }

    @Override
    protected void before() throws Throwable {
        // The application is handed to ComponentContext before the service starts or any activity
        // is built.
        app = RuntimeEnvironment.getApplication();
        ComponentContext.setApplication(app);
        resetAnimationClock();
        // the popup-ad manager is one for the process (and keeps its popup): a fresh one for this app
        Field popupAds = PopupAdManager.class.getDeclaredField("instance");
        popupAds.setAccessible(true);
        popupAds.set(null, null);
        // Port 0 lets the system pick a free port. A resource is turned into a File through its
        // URI, so it must lie on the file system, not inside a jar.
        service = LiveServiceStandIn.start(folder != null ? folder : new File(LiveServiceRule.class.getResource(data).toURI()), 0);
        // The base URL goes into preferences here, so any activity must be started after before()
        // has run.
        PreferenceUtil.putString(ApiConfig.KEY_BASE_URL, service.getBaseUrl());
    }

    @Override
    protected void after() {
        // Iterates a copy, since exit() removes each controller from started.
        for (ActivityController<VstLiveActivity> controller : new ArrayList<>(started)) {
            exit(controller.get());
        }
        // Stopped only after every started activity has exited.
        service.stop();
        try {
            resetAnimationClock();
            // FileProvider caches the files folder it first saw; each Robolectric test has its own
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, as after() can't throw a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The animation clock of this (the main) thread keeps the time a test left it at, which the
     * next test's clock starts far behind: a list's scroll would then run until that clock caught up.
     */
    private static void resetAnimationClock() throws ReflectiveOperationException {
        // Removing the thread-local value makes the next read on this thread start from its
        // initial value.
        Field state = AnimationUtils.class.getDeclaredField("sAnimationState");
        state.setAccessible(true);
        ((ThreadLocal<?>) state.get(null)).remove();
    }

    /** Runs the main looper until done is true or 10 s have passed; whether it came true. */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        // A zero step runs only what is already due and never moves the looper clock, so this
        // waits on wall time for worker threads alone.
        return run(done, Duration.ZERO, 10000);
    }

    /**
     * Runs the app as time passes (the main looper's clock 200 ms on per turn, while its worker
     * threads talk to the service) until done is true or 30 s have passed; whether it came true.
     */
    public static boolean advanceUntil(Callable<Boolean> done) throws Exception {
        return run(done, Duration.ofMillis(200), 30000);
    }

    private static boolean run(Callable<Boolean> done, Duration step, long millis) throws Exception {
        // The deadline is in wall time: 30000 ms with turns of at least 20 ms each is at most 1500
        // turns, so up to 300 s on the looper clock at 200 ms per turn.
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // The sleep gives worker threads wall time to talk to the service between turns.
            Thread.sleep(20);
        }
        // Checked once more, so a condition that came true during the last turn still counts.
        return done.call();
    }

    /** Starts the live screen as the launcher does, past the first-start guide. */
    public VstLiveActivity startLive() {
        // Set before the activity is built, so it starts past the first-start guide.
        PreferenceUtil.putBoolean("is_show_bootpage", false);
        // Requests made before this start are left out of opened().
        mark = service.getRequests().size();
        // setup() takes the activity through create, start and resume to visible; window focus is
        // given so keys sent to its decor view reach the focused view.
        ActivityController<VstLiveActivity> controller = Robolectric.buildActivity(VstLiveActivity.class).setup()
                .windowFocusChanged(true);
        started.add(controller);
        return controller.get();
    }

    /** Leaves a started live screen: finished and destroyed, its teardown run. */
    public void exit(VstLiveActivity activity) {
        for (ActivityController<VstLiveActivity> controller : started) {
            if (controller.get() == activity) {
                // finish() comes before the lifecycle calls so the activity is torn down as
                // finishing; idling then runs what the teardown posted.
                activity.finish();
                controller.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
                // Returning right after the removal keeps the loop from going on over the changed
                // list; an activity not in started is ignored.
                started.remove(controller);
                return;
            }
        }
    }

    /** A remote key pressed and released, into the activity's window as the host sends keys. */
    public void press(Activity activity, int keyCode) {
        // Marks the request count first, so opened() sees only the requests this key caused.
        mark = service.getRequests().size();
        ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // idle() runs only tasks already due; anything delayed needs advanceUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The live source the player opened last since the last start or key, after "/stream/" (e.g.
     * "cctv1.ts"), else null. The app checks a live source with one request, the player opens it
     * with another.
     */
    public String opened() {
        List<String> requests = service.getRequests();
        List<String> checked = new ArrayList<>();
        String opened = null;
        // A stream counts as opened on its second GET after the mark: for /stream/a, /stream/b,
        // /stream/a the result is a, while a stream fetched only once leaves the result null.
        for (String request : requests.subList(mark, requests.size())) {
            if (request.startsWith("GET /stream/")) {
                String stream = request.substring("GET /stream/".length());
                opened = checked.contains(stream) ? stream : opened;
                checked.add(stream);
            }
        }
        return opened;
    }

    /** Whether the live screen comes to play channel vid: the player opened stream and plays it. */
    public boolean plays(VstLiveActivity activity, String vid, String stream) throws Exception {
        LiveControllerManager manager = activity.liveControllerManager;
        // Also needs the player's state to be 2 or more; all the conditions are checked again each
        // turn until they hold together.
        return advanceUntil(() -> manager.getLiveChannel() != null && vid.equals(manager.getLiveChannel().vid)
                && stream.equals(opened()) && manager.getVideoPlayer().getCurrentState() >= 2);
    }

    /**
     * LEFT or RIGHT in the channel panel, which takes them 300 ms apart (by the wall clock) and not
     * while busy: a list's load waits 500 ms (on the app's clock) and ends with its next layouts.
     */
    public void side(Activity activity, int key) throws Exception {
        long since = System.currentTimeMillis();
        long app = SystemClock.uptimeMillis();
        // Right after a key this waits more than 350 ms of wall time and at least 1000 ms of
        // looper time, in 200 ms looper steps, before pressing.
        advanceUntil(() -> System.currentTimeMillis() - since > 350 && SystemClock.uptimeMillis() - app >= 1000);
        press(activity, key);
    }

    /** The shown text (view textId) of a list's focused row, null for none. */
    public static String focused(Activity activity, int list, int textId) {
        View row = ((ViewGroup) activity.findViewById(list)).getFocusedChild();
        // getFocusedChild may return a row that only contains the focus; only a row that is
        // focused itself counts.
        return row == null || !row.isFocused() ? null : text(row, textId);
    }

    /** The text of a row's view textId, null while it is hidden. */
    public static String text(View row, int textId) {
        TextView view = (TextView) row.findViewById(textId);
        // A hidden text view yields null, so focused() also gives null for a row whose text is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A copy of the sample data stubs/live-data in a new folder, for a test to change. */
    public static Path sampleCopy() throws IOException {
        // Resolved against the working directory the tests run in.
        Path from = Paths.get("stubs/live-data");
        Path to = Files.createTempDirectory("live-data");
        List<Path> files;
        // Files.walk lists the root first and each folder before its contents, so folders exist
        // before their files are copied in.
        try (Stream<Path> walk = Files.walk(from)) {
            files = walk.collect(Collectors.toList());
        }
        for (Path file : files) {
            // The root maps onto the temp folder already created, which REPLACE_EXISTING lets it
            // copy over; folders are copied empty and their files follow.
            Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /** How many requests the service got for a path. */
    public int requestsFor(String path) {
        int n = 0;
        for (String request : service.getRequests()) {
            // A prefix match, so requests with query strings or longer paths count too.
            if (request.startsWith("GET " + path)) {
                n++;
            }
        }
        return n;
    }
}
