package com.brivafen.child

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.brivafen.child.service.Diagnostics
import com.brivafen.common.ui.theme.BrivaFenTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        Diagnostics.breadcrumb("MainActivity.onCreate 进入")
        // Logged before super.onCreate so a crash inside it still leaves a breadcrumb.
        super.onCreate(savedInstanceState)
        // 状态栏与导航栏均透明，内容延伸到系统栏下方
        val transparent = Color.TRANSPARENT
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(transparent, transparent),
            navigationBarStyle = SystemBarStyle.light(transparent, transparent),
        )
        Diagnostics.breadcrumb("MainActivity.onCreate", "edgeToEdge 完成")
        // A null intent or a missing extra both give false, so the lock screen shows only when the
        // extra is explicitly true.
        val showLockRequested = intent?.getBooleanExtra("show_lock", false) ?: false
        setContent {
            BrivaFenTheme {
                ChildNavHost(showLockRequested)
            }
        }
        Diagnostics.breadcrumb("MainActivity.onCreate", "setContent 已提交")
    }

    override fun onResume() {
        super.onResume()
        Diagnostics.breadcrumb("MainActivity.onResume")
    }

    override fun onDestroy() {
        Diagnostics.breadcrumb("MainActivity.onDestroy")
        super.onDestroy()
    }
}
