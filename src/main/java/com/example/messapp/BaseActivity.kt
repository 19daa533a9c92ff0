package com.example.messapp

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

open class BaseActivity : AppCompatActivity() {

    private var appliedVisualKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val session = SessionManager(this)
        val isDark = session.isDarkTheme()
        appliedVisualKey = currentVisualKey()
        AppCompatDelegate.setDefaultNightMode(
            if (isDark) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
        if (session.isClassicDesign()) {
            setTheme(R.style.Theme_MessApp_Classic)
        }
        super.onCreate(savedInstanceState)

        // Позволяем контенту рисоваться под системные бары
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Сразу настраиваем навигационную панель
        setupNavigationBar()
    }

    private fun currentVisualKey(): String {
        val session = SessionManager(this)
        return "${session.isDarkTheme()}|${session.isClassicDesign()}"
    }

    override fun onResume() {
        super.onResume()
        if (appliedVisualKey != currentVisualKey()) {
            recreate()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Повторно устанавливаем прозрачный цвет системных баров после onCreate
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        // Обновляем иконки панелей после установки прозрачных цветов
        val config = resources.configuration
        updateNavigationBarIcons(config)
    }

    /**
     * Зафиксировать TopAppBar под статусбаром: верхний отступ равен высоте системных баров плюс 6dp.
     *
     * @param topBarId id верхней панели (по умолчанию R.id.topBar).
     */
    protected fun applyInsetsToTopBar(topBarId: Int = R.id.topBar) {
        val topBar = findViewById<View?>(topBarId) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(topBar) { view, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val minPadding = (6 * resources.displayMetrics.density).toInt()
            view.setPadding(
                view.paddingLeft,
                statusTop + minPadding,
                view.paddingRight,
                view.paddingBottom
            )
            insets
        }
    }

    /**
     * Настроить прозрачную навигационную и статус бары с правильными иконками
     */
    private fun setupNavigationBar() {
        // Устанавливаем прозрачный цвет
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        
        // Для Android 10+ отключаем автоматическую контрастность
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        
        // Устанавливаем цвет иконок в зависимости от темы
        val config = resources.configuration
        updateNavigationBarIcons(config)
    }

    /**
     * Обновить цвет иконок при изменении конфигурации (например, при переключении темы)
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Обновляем цвет иконок при изменении конфигурации
        updateNavigationBarIcons(newConfig)
    }

    /**
     * Обновить цвет иконок в зависимости от текущей темы
     */
    private fun updateNavigationBarIcons(config: Configuration) {
        // Определяем, в тёмной ли мы теме
        val isDarkTheme = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == 
                         Configuration.UI_MODE_NIGHT_YES
        
        // Устанавливаем цвет иконок через WindowInsetsController
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // isAppearanceLightNavigationBars = true означает тёмные иконки (для светлой темы)
        // isAppearanceLightNavigationBars = false означает светлые иконки (для тёмной темы)
        windowInsetsController.isAppearanceLightNavigationBars = !isDarkTheme
        windowInsetsController.isAppearanceLightStatusBars = !isDarkTheme
    }
}
