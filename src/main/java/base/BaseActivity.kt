package base

import androidx.appcompat.app.AppCompatActivity

/** The base of the launcher's screens. */
open class BaseActivity : AppCompatActivity()
