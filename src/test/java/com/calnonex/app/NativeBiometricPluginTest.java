/*
 * Drives the NativeBiometric plugin through the bridge against shadowed BiometricManager and
 * BiometricPrompt services. Each test launches a fresh activity whose sensor either can or cannot
 * authenticate, then calls a plugin method as the web side would. It then idles the main looper so
 * the prompt and its callbacks run before the answer is checked. The prompt shadow keeps its
 * current session in statics, which is why one test resets it between two launches.
 */
package com.calnonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class NativeBiometricPluginTest {

    /** The device's sensor: a strong one enrolled, or none. */
    private static MainActivity launch(boolean enrolled) {
        MainActivity activity = Host.launch();
        // Shadow.extract reaches the Robolectric shadow behind the real service, so its
        // canAuthenticate answer can be set for each launch.
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(enrolled);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isAvailableOnlyWithAStrongSensorEnrolled() throws Exception {
        assertTrue(Host.call(launch(true), "NativeBiometric", "isAvailable", "{}").result.getBool("available"));
        assertFalse(Host.call(launch(false), "NativeBiometric", "isAvailable", "{}").result.getBool("available"));
    }

    @Test
    public void authenticateShowsThePromptAndResolvesOnSuccess() throws Exception {
        Host.Web web = Host.call(launch(true), "NativeBiometric", "authenticate", "{\"title\":\"دخول\",\"subtitle\":\"المركز\"}");
        // The prompt is shown on the main thread after the call returns, so the looper must idle
        // before getCurrentPrompt can see it.
        idle();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("دخول", prompt.getTitle().toString());
        assertEquals("المركز", prompt.getSubtitle().toString());

        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertNull("a failed finger leaves the prompt open", web.result);

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(web.result.getBool("success"));
    }

    @Test
    public void cancelOrNothingEnrolledResolveAFailure() throws Exception {
        Host.Web web = Host.call(launch(true), "NativeBiometric", "authenticate", "{}");
        idle();
        assertEquals("تسجيل الدخول بالبصمة", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        // A cancel by the user resolves the call rather than rejecting it: success is false and
        // the error text passed to the shadow comes back unchanged.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "أُلغي");
        idle();
        assertFalse(web.result.getBool("success"));
        assertEquals("أُلغي", web.result.getString("error"));

        // This clears the first launch's prompt, so the null check below proves that no prompt
        // opened when nothing is enrolled.
        ShadowBiometricPrompt.reset();
        web = Host.call(launch(false), "NativeBiometric", "authenticate", "{}");
        idle();
        assertFalse(web.result.getBool("success"));
        assertEquals("البصمة غير متاحة على هذا الجهاز", web.result.getString("error"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
