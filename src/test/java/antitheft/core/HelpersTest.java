/*
 * Robolectric tests, each standing alone, for several small helpers: a binder proxy built on
 * RemoteProxy, the type-writer text view, NetworkChecker, CameraFlashTask, the generated data
 * binding mapper and ThemeOverlayHelper. Simulated time and services come from shadows: the main
 * looper's clock drives delays and toasts, and the ConnectivityManager and CameraManager shadows
 * supply network state and a camera. Each test checks a visible result: a return value, an
 * exception, text over time or the latest toast.
 */
package antitheft.core;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.databinding.DataBinderMapper;
import com.alsatra.antitheft.DataBinderMapperImpl;
import com.alsatra.antitheft.activities.AntiTheftSettings;
import com.alsatra.antitheft.utils.TypeWriterTextView;
import com.google.android.material.R;
import ipc.binder.RemoteProxy;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import ui.theme.ThemeOverlayHelper;

/** The app's small helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses RemoteProxy in the order a proxy method needs: createRequestParcel, write the
     * arguments, transactAndRead, read the result, then recycle the reply, which the caller owns.
     */
    static class Proxy extends RemoteProxy {
        Proxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        int call(int code, int x) throws RemoteException {
            Parcel data = createRequestParcel();
            data.writeInt(x);
            Parcel reply = transactAndRead(code, data);
            int result = reply.readInt();
            reply.recycle();
            return result;
        }
    }

    @Test
    public void remoteProxyTransactsWithTheInterfaceToken() throws Exception {
        Binder b = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Throws SecurityException unless the request begins with the token for "d", which
                // is how the test shows that createRequestParcel writes it.
                data.enforceInterface("d");
                if (code == 2) {
                    // Code 2 replies with an exception, which transactAndRead rethrows on the
                    // client side, as the assert below expects.
                    reply.writeException(new IllegalStateException("x"));
                } else {
                    reply.writeNoException();
                    reply.writeInt(data.readInt() * 2);
                }
                return true;
            }
        };
        Proxy p = new Proxy(b, "d");
        // Code 1 doubles the argument: 21 becomes 42.
        assertEquals(42, p.call(1, 21));
        assertEquals("x", assertThrows(IllegalStateException.class, () -> p.call(2, 1)).getMessage());
        // Same binder, other descriptor: the token check fails.
        assertThrows(SecurityException.class, () -> new Proxy(b, "other").call(1, 1));
    }

    @Test
    public void typeWriterShowsOneMoreCharacterPerDelay() {
        TypeWriterTextView t = new TypeWriterTextView(app, null);
        t.setCharacterDelay(50);
        t.startTyping("abc");
        // The text is checked before each 50 ms step: empty at 0 and 50 ms, "a" at 100, "ab" at
        // 150, "abc" at 200, and still "abc" at 250 because typing stops at the end of the string.
        for (String s : new String[] {"", "", "a", "ab", "abc", "abc"}) {
            assertEquals(s, t.getText().toString());
            ShadowLooper.idleMainLooper(50, MILLISECONDS);
        }
    }

    private static NetworkInfo info(int type, boolean on) {
        // The state, detailed state and connected flag all follow on; availability is always true.
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on);
    }

    @Test
    public void networkNeedsConnectedWifiOrMobile() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkChecker checker = new NetworkChecker(app);
        shadowOf(cm).setNetworkInfo(TYPE_MOBILE, info(TYPE_MOBILE, false));
        shadowOf(cm).setNetworkInfo(TYPE_WIFI, info(TYPE_WIFI, false));
        // Both off gives false; after that, either one connected gives true.
        assertFalse(checker.isNetworkAvailable());
        shadowOf(cm).setNetworkInfo(TYPE_WIFI, info(TYPE_WIFI, true));
        assertTrue(checker.isNetworkAvailable());
        shadowOf(cm).setNetworkInfo(TYPE_WIFI, info(TYPE_WIFI, false));
        shadowOf(cm).setNetworkInfo(TYPE_MOBILE, info(TYPE_MOBILE, true));
        assertTrue(checker.isNetworkAvailable());
    }

    /** Runs the task on its own thread until the torch is on, stops it, then shows the pending message. */
    @Test
    public void flashTaskBlinksTheTorchUntilStopped() throws Exception {
        AntiTheftSettings settings = Robolectric.buildActivity(AntiTheftSettings.class).setup().get();
        CameraManager cm = settings.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Starts with the torch off, so seeing it on proves the task's thread switched it.
        cm.setTorchMode("0", false);
        CameraFlashTask task = CameraFlashTask.getInstance();
        task.onDuration = 20;
        task.offDuration = 1;
        task.errorMessage = "pending";
        Thread thread = new Thread(task);
        thread.start();
        long end = System.currentTimeMillis() + 5000;
        // Busy-waits up to 5 s; the deadline turns a torch that never lights into a failed assert
        // instead of a hung test.
        while (!shadowOf(cm).getTorchMode("0") && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(shadowOf(cm).getTorchMode("0"));
        task.stopRequested = true;
        thread.join(5000);
        assertFalse(thread.isAlive() || task.running);
        // The message is shown through the main looper, so queued work must run before the toast
        // can be read; afterwards the task's errorMessage is empty.
        ShadowLooper.idleMainLooper();
        assertEquals("pending", ShadowToast.getTextOfLatestToast());
        assertEquals("", task.errorMessage);
        // Leaves longer timings on the instance for any later user of it.
        task.onDuration = task.offDuration = 40;
    }

    @Test
    public void dataBinderMapperListsTheBaseAdaptersMapper() {
        List<DataBinderMapper> mappers = new DataBinderMapperImpl().collectDependencies();
        assertEquals(1, mappers.size());
        assertTrue(mappers.get(0) instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
    }

    @Test
    public void themeOverlayWrapsOnlyWhenTheAttributeIsSet() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark").build();
        Context wrapped = ThemeOverlayHelper.wrapWithTheme(app, attrs, 0, 0);
        assertEquals(R.style.ThemeOverlay_MaterialComponents_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        // An already wrapped context comes back unchanged, so the overlay is never applied twice;
        // with no attribute, the original context is returned.
        assertSame(wrapped, ThemeOverlayHelper.wrapWithTheme(wrapped, attrs, 0, 0));
        assertSame(app, ThemeOverlayHelper.wrapWithTheme(app, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
