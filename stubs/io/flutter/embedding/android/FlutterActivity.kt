// Stand-in for Flutter's embedding: an Activity that has a Flutter engine once onCreate runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        flutterEngine = FlutterEngine()
        super.onCreate(savedInstanceState)
    }
}
