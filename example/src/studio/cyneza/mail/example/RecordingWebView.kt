package studio.cyneza.mail.example

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView shadow, keeping every script the bridge evaluates rather than the last one only. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }

    companion object {
        val scripts = ConcurrentLinkedQueue<String>()
    }
}
