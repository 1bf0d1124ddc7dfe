/*
 * Runs one driver test stage (collect, render or benchmark) on a worker thread through
 * NativeVulkanBridge, using paths and a result id taken from the intent extras. Progress is shared
 * through files in filesDir keyed by that id. A .started marker exists while a run is in progress,
 * and a .step path is handed to native code. writeResult writes the final .json result, which
 * callers can locate with resultFile. Missing extras yield a BAD_ARGS result at once, and thrown
 * exceptions yield SERVICE_EXCEPTION.
 */
package com.privazo.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.File
import org.json.JSONObject

class DriverTestService : Service() {

    companion object {
        /**
         * Shared by callers and writeResult so both agree on the name; for id "abc" it gives
         * driver_test_abc.json in filesDir.
         */
        fun resultFile(context: Context, resultId: String): File =
            File(context.filesDir, "driver_test_$resultId.json")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val driverDir = intent?.getStringExtra("driverDir")
        val driverName = intent?.getStringExtra("driverName")
        val tmpDir = intent?.getStringExtra("tmpDir")
        val hookLibDir = intent?.getStringExtra("hookLibDir")
        val resultId = intent?.getStringExtra("resultId")
        // An unrecognised stage matches no branch below, so an empty JSON object is written as its
        // result.
        val stage = intent?.getStringExtra("stage") ?: "collect"

        if (driverDir == null || driverName == null || tmpDir == null ||
            hookLibDir == null || resultId == null) {
            val err = JSONObject()
                .put("success", false)
                .put("errorCode", "BAD_ARGS")
                .put("errorMessage", "missing service extras")
            // Without a resultId, the error lands in driver_test_none.json.
            writeResult(resultId ?: "none", err)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        RuntimeBootstrap.ensure(this)
        // The marker is removed again in the finally block and by writeResult; a failed write is
        // ignored.
        try { File(filesDir, "driver_test_$resultId.started").writeText("1") } catch (_: Throwable) {}

        // onStartCommand runs on the main thread, so the native work is moved onto its own thread.
        Thread {
            try {
                val result = JSONObject()
                val stepFile = File(filesDir, "driver_test_$resultId.step")
                // Removes any step file left from an earlier run with the same id.
                try { stepFile.delete() } catch (_: Throwable) {}
                val stepPath = stepFile.absolutePath

                when (stage) {
                    "collect" -> {
                        val raw = NativeVulkanBridge.collectDriverAdrenotoolsInProcess(
                            driverDir, driverName, tmpDir, hookLibDir, stepPath
                        )
                        // JSONObject(raw) throws JSONException on malformed native output, and the
                        // catch below turns that into a SERVICE_EXCEPTION result.
                        result.put("collect", JSONObject(raw))
                    }
                    "render" -> {
                        val raw = NativeVulkanBridge.renderDriverAdrenotoolsInProcess(
                            driverDir, driverName, tmpDir, hookLibDir, stepPath
                        )
                        result.put("render", JSONObject(raw))
                    }
                    "benchmark" -> {
                        val raw = NativeVulkanBridge.benchmarkDriverAdrenotoolsInProcess(
                            driverDir, driverName, tmpDir, hookLibDir, stepPath
                        )
                        result.put("benchmark", JSONObject(raw))
                    }
                }

                writeResult(resultId, result)
            } catch (e: Exception) {
                val err = JSONObject()
                    .put("success", false)
                    .put("errorCode", "SERVICE_EXCEPTION")
                    .put("errorMessage", e.message ?: "unknown")
                writeResult(resultId, err)
            } finally {
                try { File(filesDir, "driver_test_$resultId.started").delete() } catch (_: Throwable) {}
                // stopSelf(startId) stops the service only if no newer start request has arrived,
                // so overlapping runs keep it alive.
                stopSelf(startId)
            }
        }.start()

        return START_NOT_STICKY
    }

    /**
     * All errors are swallowed, so a failed write leaves no result file for the caller to find.
     */
    private fun writeResult(resultId: String, json: JSONObject) {
        try {
            val file = resultFile(this, resultId)
            // Overwrites any earlier result stored under the same id.
            file.writeText(json.toString())
            // 清理同一目录下相同前缀的旧结果文件
            // Deletes only this id's other files (its .step file); other runs' files stay.
            filesDir.listFiles()
                ?.filter { it.nameWithoutExtension == "driver_test_$resultId" && it.name != file.name }
                ?.forEach { it.delete() }
            File(filesDir, "driver_test_$resultId.started").delete()
        } catch (_: Throwable) {}
    }
}
