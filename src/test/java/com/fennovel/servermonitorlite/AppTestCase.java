package com.fennovel.servermonitorlite;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.fennovel.servermonitorcore.notification.NotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import billing.UnpaidBillingService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the billing stand-in bound, BaseActivity built and shown.
 * Background tasks run on the calling thread; idle() then runs their results on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context;
    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;

    @Before
    public void setUpApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // one application per process in real life, one per test here
        Field instance = NotificationUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDownApp() {
        ShadowPausedAsyncTask.reset();
    }

    protected static void bindBilling() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService());
    }

    protected BaseActivity startApp() {
        bindBilling();
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("com.fennovel.ServerMonitor", Context.MODE_PRIVATE);
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * For answers from other threads (checkout, the SSH server): runs the main looper until the check holds
     */
    protected static void await(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", check.getAsBoolean());
    }

    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) screen().getView().findViewById(id);
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }
}
