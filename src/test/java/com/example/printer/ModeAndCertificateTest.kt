/*
 * Checks two bridge values the page reads. One is the ESC/POS mode flag, which defaults to on and,
 * once turned off, stays off after an activity restart. The other is the JSON holding the package
 * name, the version and the digests of the signing certificate.
 */
package com.example.printer

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModeAndCertificateTest {
    @Test
    fun escPosModeIsOnUntilTurnedOffAndKeptAcrossStarts() {
        val controller = AppLauncher.launch()
        val bridge = AppLauncher.bridge(controller.get())
        assertTrue(bridge.isEscPosMode())
        bridge.setEscPosMode(false)
        assertFalse(bridge.isEscPosMode())
        controller.pause().stop().destroy()
        assertFalse(AppLauncher.bridge(AppLauncher.launch().get()).isEscPosMode())
    }

    @Test
    fun fingerprintsAreTheDigestsOfTheSigningCertificate() {
        val app = RuntimeEnvironment.getApplication()
        val signingInfo = SigningInfo()
        // A fake certificate is installed before launch, so getCertificateFingerprints digests
        // these bytes. The expected values are uppercase hex pairs joined by colons: 20 bytes for
        // SHA-1 and 32 for SHA-256.
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("test certificate".toByteArray())))
        shadowOf(app.packageManager).getInternalMutablePackageInfo("com.example.printer").signingInfo = signingInfo

        val json = JSONObject(AppLauncher.bridge(AppLauncher.launch().get()).getCertificateFingerprints())
        assertEquals("com.example.printer", json.getString("packageName"))
        assertEquals("1.0", json.getString("versionName"))
        assertEquals("EF:5C:2C:CB:89:65:28:8C:ED:56:BC:27:8E:41:3D:0D:CD:93:EB:C7", json.getString("sha1"))
        assertEquals(
            "86:AD:9A:FB:26:2B:CA:8C:56:58:10:59:77:D9:03:5F:D7:37:1A:42:9E:A7:3C:36:F7:56:E8:47:70:DC:43:56",
            json.getString("sha256")
        )
    }
}
