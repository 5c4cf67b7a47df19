/*
 * Shows the settings kept in the "wallpaper_config" preferences, saves edits to them, and sends
 * command intents to WallpaperService. onCreate binds the views, wires four buttons and fills the
 * form through loadConfig. onResume refreshes the running or stopped status each time the screen
 * returns. saveConfig checks the interval, writes all four values, and sends ACTION_UPDATE_CONFIG
 * only when WallpaperService.isServiceRunning reports true. A spinner's selected position is used
 * directly as an index into the matching array, typeValues or modeValues, to get the string that
 * is stored.
 */
package com.belnoro.wallpaper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/**
 * 设置界面：显示并保存 "wallpaper_config" 中 WallpaperService 读取的配置，并向服务发送命令。
 */
class MainActivity : Activity() {

    private lateinit var statusText: TextView
    private lateinit var intervalInput: EditText
    private lateinit var typeSpinner: Spinner
    private lateinit var modeSpinner: Spinner
    private lateinit var tokenInput: EditText

    /**
     * Resources can't be read from an Activity field initializer, so these are read lazily on
     * first use in loadConfig or saveConfig, which both run after onCreate.
     */
    private val typeValues by lazy { resources.getStringArray(R.array.wallpaper_type_values) }
    private val modeValues by lazy { resources.getStringArray(R.array.mode_values) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.status_text)
        intervalInput = findViewById(R.id.interval_input)
        typeSpinner = findViewById(R.id.type_spinner)
        modeSpinner = findViewById(R.id.mode_spinner)
        tokenInput = findViewById(R.id.token_input)

        findViewById<Button>(R.id.save_button).setOnClickListener { saveConfig() }
        findViewById<Button>(R.id.start_button).setOnClickListener { sendAction(WallpaperService.ACTION_START_SERVICE) }
        findViewById<Button>(R.id.stop_button).setOnClickListener { sendAction(WallpaperService.ACTION_STOP_SERVICE) }
        findViewById<Button>(R.id.change_button).setOnClickListener { sendAction(WallpaperService.ACTION_CHANGE_NOW) }

        loadConfig()
    }

    override fun onResume() {
        super.onResume()
        // 每次回到界面时刷新服务状态
        statusText.setText(
            if (WallpaperService.isServiceRunning(this)) R.string.status_running else R.string.status_stopped
        )
    }

    private fun loadConfig() {
        val prefs = getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE)
        intervalInput.setText(prefs.getInt("intervalMinutes", 60).toString())
        // indexOf gives -1 for a stored string that isn't in the array, and coerceAtLeast(0) then
        // falls back to the first entry; for example, a stored "lock" selects position 2.
        typeSpinner.setSelection(typeValues.indexOf(prefs.getString("wallpaperType", "both")).coerceAtLeast(0))
        modeSpinner.setSelection(modeValues.indexOf(prefs.getString("mode", "randomAllPhone")).coerceAtLeast(0))
        tokenInput.setText(prefs.getString("token", ""))
    }

    private fun saveConfig() {
        // 间隔为空或为0时不保存
        val interval = intervalInput.text.toString().toIntOrNull() ?: 0
        // Non-numeric text also becomes 0 through toIntOrNull, and negative numbers are rejected
        // too; in every rejected case, type, mode and token are not written either.
        if (interval <= 0) {
            Toast.makeText(this, R.string.interval_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a service
        // that reads after the following ACTION_UPDATE_CONFIG already sees the new values.
        getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE).edit()
            .putInt("intervalMinutes", interval)
            .putString("wallpaperType", typeValues[typeSpinner.selectedItemPosition])
            .putString("mode", modeValues[modeSpinner.selectedItemPosition])
            .putString("token", tokenInput.text.toString())
            .apply()
        Toast.makeText(this, R.string.config_saved, Toast.LENGTH_SHORT).show()
        // 服务运行中时让它重新加载配置
        if (WallpaperService.isServiceRunning(this)) {
            sendAction(WallpaperService.ACTION_UPDATE_CONFIG)
        }
    }

    private fun sendAction(action: String) {
        // startService delivers the action to the service's onStartCommand, and creates the
        // service first if it isn't running.
        startService(Intent(this, WallpaperService::class.java).setAction(action))
    }
}
