/*
 * Runs a started foreground service that periodically asks a backend for a wallpaper URL,
 * downloads the image and applies it through WallpaperManager. Intent actions drive it:
 * onStartCommand routes them to an immediate change, a config reload with timer restart, a start
 * (persist flag, go foreground, start timer) or a stop. A main-thread Handler reposts a Runnable
 * every intervalMinutes, and each tick calls changeWallpaperNow. That method cancels the previous
 * job, then runs network check, API POST, JSON parse, image download and bitmap set, rewriting the
 * ongoing notification at each step. Settings and the was-running flag share the
 * "wallpaper_config" SharedPreferences.
 */
package com.belnoro.wallpaper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.DateFormat
import android.widget.Toast
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class WallpaperService : Service() {
    
    companion object {
        const val ACTION_CHANGE_NOW = "CHANGE_NOW"       // 立即更换壁纸
        const val ACTION_UPDATE_CONFIG = "UPDATE_CONFIG" // 更新配置
        const val ACTION_START_SERVICE = "START_SERVICE" // 启动服务
        const val ACTION_STOP_SERVICE = "STOP_SERVICE"   // 停止服务
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "wallpaper_service_channel"
        /**
         * Gates log(): while this is false, every log call does nothing, so neither logcat lines
         * nor toasts appear.
         */
        const val DEBUG_ENABLED = false

        /**
         * Process-wide flag, set true by startForegroundNotification and false in onDestroy; as a
         * plain companion var it starts false again in a new process, unlike was_service_running
         * in preferences.
         */
        var serviceRunning = false

        /**
         * Answers from the in-memory flag alone, so it reflects only this process's view of the
         * service.
         */
        fun isServiceRunning(context: Context): Boolean {
            return serviceRunning
        }

    }
    
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; onDestroy cancels the whole
     * scope, which stops any change still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds the most recently launched change so the next change request or onDestroy can cancel
     * it first.
     */
    private var wallpaperJob: Job? = null
    /**
     * Timer ticks run on the main looper, and log() posts its toasts through this same handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Current timer Runnable, or null when no timer is scheduled; stopTimer needs this reference
     * to remove pending posts.
     */
    private var tickRunnable: Runnable? = null

    // 配置参数
    private var intervalMinutes = 60
    /**
     * Chooses the setBitmap branch in setWallpaperImage; any value besides these three falls to
     * the plain setBitmap call.
     */
    private var wallpaperType = "both" // both, home, lock
    /**
     * Selects the API path in buildApiUrl and the device header in getDeviceType.
     */
    private var mode = "randomAllPhone" // randomAllPhone, todayHotPhone, randomCollectPhone, randomAllTablet, todayHotTablet, randomCollectTablet
    /**
     * Sent as the Authorization header only when not empty.
     */
    private var token = ""
    /**
     * This default also serves as loadConfig's fallback when the preference is missing.
     */
    private var apiBaseUrl = "https://backend.wallpaper.example"

    // WallpaperManager实例
    private val wallpaperManager: WallpaperManager by lazy {
        // Lazy, so getInstance runs on first use, after the service context is attached.
        WallpaperManager.getInstance(this)
    }
    
    override fun onCreate() {
        super.onCreate()
        log("WallpaperService onCreate")
        // The channel must exist before startForeground posts a notification on Android O and
        // later.
        createNotificationChannel()
        // Loading here fills the fields before the first onStartCommand uses them.
        loadConfig()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        log("WallpaperService onDestroy")
        serviceRunning = false
        // Order matters: cancel the running change, drop the pending tick so the handler cannot
        // fire after destroy, then cancel the scope.
        wallpaperJob?.cancel()
        tickRunnable?.let { handler.removeCallbacks(it) }
        scope.cancel()
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log("onStartCommand: ${intent?.action}")
        
        // When the system recreates a sticky service it may deliver a null intent, which lands in
        // the else branch.
        when (intent?.action) {
            ACTION_CHANGE_NOW -> {
                log("立即更换壁纸")
                // Runs a change without touching the timer, so the next scheduled tick stays where
                // it was.
                changeWallpaperNow()
            }
            ACTION_UPDATE_CONFIG -> {
                log("更新配置")
                loadConfig()
                // Restarting makes a new interval take effect at once; since startTimer waits 5
                // seconds before the first tick, a config update also brings a change about 5
                // seconds later.
                restartTimer()
            }
            ACTION_START_SERVICE -> {
                log("启动壁纸服务")
                // Persisting first lets a later restart with a null or unknown intent resume
                // through the else branch.
                saveServiceState(true)
                startForegroundNotification()
                startTimer()
            }
            ACTION_STOP_SERVICE -> {
                log("停止壁纸服务")
                saveServiceState(false)
                stopTimer()
                // stopSelf leads to onDestroy, which clears serviceRunning and cancels the scope.
                stopSelf()
            }
            else -> {
                // 根据保存的状态决定是否启动服务
                log("默认启动服务")
                // Resumes only if the last explicit start or stop left the persisted flag true;
                // otherwise nothing is scheduled and no foreground notification is posted.
                if (wasServiceRunning()) {
                    startForegroundNotification()
                    startTimer()
                }
            }
        }
        
        // START_STICKY asks the system to recreate the service after a kill, normally with a null
        // intent.
        return START_STICKY
    }
    
    /**
     * Missing keys take their defaults and a null string falls back the same way; if reading
     * throws, every field keeps its previous value.
     */
    private fun loadConfig() {
        try {
            val prefs = getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE)
            intervalMinutes = prefs.getInt("intervalMinutes", 60)
            wallpaperType = prefs.getString("wallpaperType", "both") ?: "both"
            mode = prefs.getString("mode", "randomAllPhone") ?: "randomAllPhone"
            token = prefs.getString("token", "") ?: ""
            apiBaseUrl = prefs.getString("apiBaseUrl", apiBaseUrl) ?: apiBaseUrl
            
            log("配置加载完成 - 间隔: ${intervalMinutes}分钟, 模式: $mode, 类型: $wallpaperType")
        } catch (e: Exception) {
            log("加载配置失败: ${e.message}")
        }
    }
    
    private fun startTimer() {
        // Clearing first ensures two self-reposting runnables are never scheduled together.
        stopTimer() // 先停止之前的定时器
        
        tickRunnable = object : Runnable {
            override fun run() {
                log("定时器触发 - 开始更换壁纸")
                // changeWallpaperNow only launches a coroutine, so the next delay counts from this
                // tick, not from when the change finishes.
                changeWallpaperNow()
                // 按配置的间隔时间重复调度
                handler.postDelayed(this, intervalMinutes * 60 * 1000L)
            }
        }
        
        // 首次延迟5秒执行，后续按间隔时间重复
        handler.postDelayed(tickRunnable!!, 5 * 1000L)
        // Both delays use the handler's uptime clock, so time the device spends in deep sleep is
        // not counted.
        log("壁纸更换定时器已启动 - 间隔: ${intervalMinutes}分钟")
    }
    
    private fun stopTimer() {
        // Does nothing when no timer is scheduled; either way the reference ends up null.
        tickRunnable?.let { 
            handler.removeCallbacks(it)
            log("壁纸更换定时器已停止")
        }
        tickRunnable = null
    }
    
    private fun restartTimer() {
        log("重启定时器")
        stopTimer()
        startTimer()
    }
    
    private fun startForegroundNotification() {
        val notification = buildNotification("壁纸自动更换服务运行中...")
        // Promotes the service with the ongoing notification; later updateNotification calls reuse
        // NOTIFICATION_ID to replace its text.
        startForeground(NOTIFICATION_ID, notification)
        serviceRunning = true
        log("前台服务已启动")
    }
    
    private fun changeWallpaperNow() {
        // A new change cancels the previous one; cancellation stops it at its next suspension
        // point, such as a withContext boundary.
        wallpaperJob?.cancel()
        wallpaperJob = scope.launch {
            try {
                log("开始更换壁纸流程")
                
                // 更新通知
                updateNotification("正在获取新壁纸...")
                
                // 检查网络连接
                if (!isNetworkAvailable()) {
                    // Each early return leaves a failure message in the notification; the next
                    // tick tries again.
                    log("网络不可用")
                    updateNotification("网络不可用，将在下次定时重试")
                    return@launch
                }
                
                // 获取壁纸URL
                val wallpaperUrl = fetchWallpaperUrl()
                log("获取到壁纸URL: $wallpaperUrl")
                
                if (wallpaperUrl.isNullOrEmpty()) {
                    log("获取壁纸URL失败")
                    updateNotification("获取壁纸URL失败，将在下次定时重试")
                    
                    return@launch
                }
                
                // 下载壁纸图片
                updateNotification("正在下载壁纸...")
                
                // Returns null for a non-200 response, an undecodable image or any exception.
                val bitmap = downloadImageAsync(wallpaperUrl)
                
                if (bitmap == null) {
                    log("壁纸下载失败")
                    updateNotification("壁纸下载失败，将在下次定时重试")
                    
                    return@launch
                }
                
                log("壁纸下载成功，开始设置")
                updateNotification("正在设置壁纸...")
                
                // 设置壁纸
                setWallpaperImage(bitmap)
                
                
                // 更新通知显示下次更换时间
                val nextTime = formatNextChangeTime()
                updateNotification("壁纸更换完成，下次更换时间：$nextTime")
                
                log("壁纸设置完成，下次更换：$nextTime")
                
            } catch (e: CancellationException) {
                // 被取消（服务停止或新的更换开始）不算失败
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                log("壁纸更换失败: ${e.message}")
                updateNotification("壁纸更换失败：${e.message}")
            }
        }
    }
    
    /**
     * True only if the active network's capabilities include Wi-Fi or cellular transport; a null
     * network or null capabilities give false.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            
            capabilities?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } ?: false
        } catch (e: Exception) {
            log("网络检查失败: ${e.message}")
            false
        }
    }
    
    /**
     * Runs the request and parse on the IO dispatcher; every failure path returns null instead of
     * throwing.
     */
    private suspend fun fetchWallpaperUrl(): String? = withContext(Dispatchers.IO) {
        try {
            val apiUrl = buildApiUrl()
            log("API URL: $apiUrl")
            
            val response = makeApiRequest(apiUrl)
            
            if (response != null) {
                log("API响应成功")
                return@withContext parseApiResponse(response)
            } else {
                log("API响应为空")
                return@withContext null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            log("获取壁纸URL异常: ${e.message}")
            return@withContext null
        }
    }
    
    private fun buildApiUrl(): String {
        // Maps each known mode to its endpoint, e.g. "todayHotTablet" gives apiBaseUrl +
        // "/api/photo/autoChange/hot/today/tablet"; any other mode gets the random phone path.
        return when (mode) {
            "randomAllPhone" -> "$apiBaseUrl/api/photo/autoChange/random/phone"
            "todayHotPhone" -> "$apiBaseUrl/api/photo/autoChange/hot/today/phone"
            "randomCollectPhone" -> "$apiBaseUrl/api/photo/autoChange/collect/phone"
            "randomAllTablet" -> "$apiBaseUrl/api/photo/autoChange/random/tablet"
            "todayHotTablet" -> "$apiBaseUrl/api/photo/autoChange/hot/today/tablet"
            "randomCollectTablet" -> "$apiBaseUrl/api/photo/autoChange/collect/tablet"
            else -> "$apiBaseUrl/api/photo/autoChange/random/phone"
        }
    }
    
    /**
     * Sends a POST with headers and an empty JSON object body, returns the body text only for HTTP
     * 200, and disconnects in finally on every path.
     */
    private suspend fun makeApiRequest(apiUrl: String): String? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(apiUrl)
            connection = url.openConnection() as HttpURLConnection
            
            // 设置POST请求
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept-Language", "zh-CN") // 硬编码中文
            connection.setRequestProperty("platform", "android")
            connection.setRequestProperty("version", getAppVersion())
            connection.setRequestProperty("packageName", "com.example.wallpaper")
            connection.setRequestProperty("user-agent", "wpclient")
            // Current epoch milliseconds, taken at the moment each request is built.
            connection.setRequestProperty("timestamp", System.currentTimeMillis().toString())
            connection.setRequestProperty("device", getDeviceType())
            
            // 如果有token，添加到请求头
            if (token.isNotEmpty()) {
                connection.setRequestProperty("Authorization", token)
            }
            
            connection.connectTimeout = 10000 // 10秒连接超时
            connection.readTimeout = 15000    // 15秒读取超时
            connection.doInput = true
            // doOutput must be set before getOutputStream; writing this body is what makes the
            // request a POST with content.
            connection.doOutput = true
            
            // 发送空的JSON body
            val outputStream = connection.outputStream
            outputStream.write("{}".toByteArray(Charsets.UTF_8)) // 空的JSON对象
            outputStream.flush()
            outputStream.close()
            
            // Reading responseCode completes the exchange; any code other than 200, including
            // other 2xx codes, returns null.
            val responseCode = connection.responseCode
            log("API响应码: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                val response = reader.use { it.readText() }
                log("API响应内容长度: ${response.length}")
                return@withContext response
            } else {
                // The error body only feeds the log, and errorStream can be null when the server
                // sent no body.
                val errorStream = connection.errorStream
                if (errorStream != null) {
                    val reader = BufferedReader(InputStreamReader(errorStream, "UTF-8"))
                    val errorResponse = reader.use { it.readText() }
                    log("API错误响应: $errorResponse")
                }
                return@withContext null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            log("API请求异常: ${e.message}")
            return@withContext null
        } finally {
            connection?.disconnect()
        }
    }
    
    /**
     * Falls back to "1.0" when versionName is null or the package lookup throws.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            log("获取版本号失败: ${e.message}")
            "1.0"
        }
    }
    
    /**
     * Case-insensitive substring match with phone tested first, e.g. "randomAllTablet" contains
     * "Tablet" and yields "tablet".
     */
    private fun getDeviceType(): String {
        // 根据配置模式返回设备类型
        return when {
            mode.contains("phone", ignoreCase = true) -> "phone"
            mode.contains("tablet", ignoreCase = true) -> "tablet"
            else -> "phone" // 默认使用phone类型
        }
    }
    
    /**
     * Accepts only the shape {"code":0,"data":{"url":"http..."}}; a missing code reads as -1 and
     * fails, and a data value that is not an object throws into the catch, giving null.
     */
    private fun parseApiResponse(response: String): String? {
        try {
            log("解析API响应")
            
            val jsonObj = JSONObject(response)
            val code = jsonObj.optInt("code", -1)
            val message = jsonObj.optString("message", "")
            
            log("API响应码: $code, 消息: $message")
            
            if (code == 0) {
                // 成功返回，获取data.url
                if (jsonObj.has("data")) {
                    val data = jsonObj.getJSONObject("data")
                    
                    // 直接获取url字段
                    if (data.has("url")) {
                        val url = data.getString("url")
                        log("解析到的URL: $url")
                        
                        // 验证URL格式
                        if (url.isNotEmpty() && (url.startsWith("http://") || url.startsWith("https://"))) {
                            return url
                        } else {
                            log("URL格式无效: $url")
                            return null
                        }
                    } else {
                        log("data对象中没有url字段")
                        return null
                    }
                } else {
                    log("响应中没有data字段")
                    return null
                }
            } else {
                log("API返回错误: code=$code, message=$message")
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            log("解析URL异常: ${e.message}")
            return null
        }
    }
    
    
    
    /**
     * Sends a GET with 15-second connect and 30-second read timeouts; decodeStream returns null
     * when the bytes are not a decodable image.
     */
    private suspend fun downloadImageAsync(url: String): android.graphics.Bitmap? = withContext(Dispatchers.IO) {
        var inputStream: InputStream? = null
        var connection: HttpURLConnection? = null
        
        try {
            log("开始下载图片: $url")
            
            val imageUrl = URL(url)
            connection = imageUrl.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("User-Agent", "WallpaperApp/1.0")
            connection.connect()
            
            val responseCode = connection.responseCode
            log("图片下载响应码: $responseCode")
            
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log("图片下载失败，响应码: $responseCode")
                return@withContext null
            }
            
            inputStream = connection.inputStream
            val bitmap = BitmapFactory.decodeStream(inputStream)
            
            if (bitmap != null) {
                log("图片下载成功 - 尺寸: ${bitmap.width}x${bitmap.height}")
            } else {
                log("图片解码失败")
            }
            
            return@withContext bitmap
            
        } catch (e: Exception) {
            e.printStackTrace()
            log("下载图片异常: ${e.message}")
            return@withContext null
        } finally {
            // Closing and disconnecting are wrapped separately from the body, so a failure here is
            // only printed and the bitmap or null already chosen is still returned.
            try {
                inputStream?.close()
                connection?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Errors are logged here and rethrown, so changeWallpaperNow() reports the change as failed.
     */
    private suspend fun setWallpaperImage(bitmap: android.graphics.Bitmap) {
        // On Android N and later the four-argument setBitmap passes a null crop hint, meaning the
        // whole bitmap, allowBackup true, and the target flags; "both" sets home and lock screens
        // with one call.
        withContext(Dispatchers.Main) {
            try {
                log("开始设置壁纸，类型: $wallpaperType")
                
                when (wallpaperType) {
                    "both" -> {
                        // 同时设置桌面和锁屏
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            wallpaperManager.setBitmap(bitmap, null, true, 
                                WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK)
                            log("桌面和锁屏壁纸设置完成")
                        } else {
                            wallpaperManager.setBitmap(bitmap)
                            log("壁纸设置完成（旧版本）")
                        }
                    }
                    "home" -> {
                        // 只设置桌面
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM)
                            log("桌面壁纸设置完成")
                        } else {
                            wallpaperManager.setBitmap(bitmap)
                            log("壁纸设置完成（旧版本）")
                        }
                    }
                    "lock" -> {
                        // 只设置锁屏
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK)
                            log("锁屏壁纸设置完成")
                        } else {
                            // Before N there is no lock flag, so the "lock" type sets the single
                            // system wallpaper.
                            wallpaperManager.setBitmap(bitmap)
                            log("壁纸设置完成（旧版本不支持单独锁屏）")
                        }
                    }
                    else -> {
                        // 默认设置
                        wallpaperManager.setBitmap(bitmap)
                        log("默认壁纸设置完成")
                    }
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
                log("设置壁纸失败: ${e.message}")
                throw e
            }
        }
    }
    
    /**
     * Tapping opens MainActivity; FLAG_IMMUTABLE is required on Android 12 and later, and request
     * code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
     */
    private fun buildNotification(contentText: String): android.app.Notification {
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        return NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("自动壁纸").setContentText(contentText)
            .setSmallIcon(R.drawable.ic_notification).setContentIntent(pendingIntent)
            .setOngoing(true).build()
    }
    
    /**
     * Reposting under NOTIFICATION_ID replaces the foreground notification's text; exceptions are
     * swallowed so a notification failure never aborts a change.
     */
    private fun updateNotification(contentText: String) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = buildNotification(contentText)
            notificationManager.notify(NOTIFICATION_ID, notification)
            log("通知更新: $contentText")
        } catch (e: Exception) {
            log("更新通知失败: ${e.message}")
        }
    }
    
    private fun createNotificationChannel() {
        // Channels exist only from Android O; IMPORTANCE_LOW keeps the updates silent, and
        // creating an existing channel again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "壁纸自动更换服务", NotificationManager.IMPORTANCE_LOW)
            channel.description = "自动更换手机壁纸"
            channel.setShowBadge(false)
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    private fun formatNextChangeTime(): String {
        // Formats a 24-hour time with no date, so it wraps past midnight, e.g. 23:30 plus 60
        // minutes shows 00:30.
        val calendar = java.util.Calendar.getInstance()
        calendar.add(java.util.Calendar.MINUTE, intervalMinutes)
        return DateFormat.format("HH:mm", calendar).toString()
    }
    
    private fun log(message: String) {
        if (DEBUG_ENABLED) {
            android.util.Log.d("WallpaperService", message)
            // Toasts need a looper thread, and log runs on IO threads too, so the toast is posted
            // to the main handler.
            handler.post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
        }
    }

    private fun saveServiceState(isRunning: Boolean) {
        try {
            val prefs = getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE)
            // apply() writes asynchronously, so the flag may not yet be on disk if the process
            // dies immediately afterwards.
            prefs.edit()
                .putBoolean("was_service_running", isRunning)
                .apply()
            log("服务状态已保存: $isRunning")
        } catch (e: Exception) {
            log("保存服务状态失败: ${e.message}")
        }
    }
    
    private fun wasServiceRunning(): Boolean {
        return try {
            val prefs = getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE)
            // Defaults to false when the flag was never saved, so a first start without
            // ACTION_START_SERVICE schedules nothing.
            prefs.getBoolean("was_service_running", false)
        } catch (e: Exception) {
            log("读取服务状态失败: ${e.message}")
            false
        }
    }
}
