// Stand-in for androidx.activity.ComponentActivity (androidx.activity is not served here):
// a plain android.app.Activity that the app's MainActivity extends.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
