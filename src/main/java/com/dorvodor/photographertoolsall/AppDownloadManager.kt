package com.dorvodor.photographertoolsall

import app.time.ToastHelper

abstract class AppDownloadManager {

    /**
     * 权限结果回调接口
     */
    interface PermissionCallback {
        fun onGranted()
        fun onDenied()
    }

    /**
     * Android 8.0+ 检查"安装未知应用"权限，
     * 有权限直接安装，无权限通过 AndroidOPermissionActivity 请求。
     */
    inner class DownloadReceiver : android.content.BroadcastReceiver() {
        /**
         * Below Android 8.0 there is no per-app "install unknown apps" permission to check, so
         * installation is attempted straight away.
         */
        override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (!context.packageManager.canRequestPackageInstalls()) {
                    // The callback is registered before the permission activity starts, so the
                    // user's answer has somewhere to go. A receiver's context is no activity, so
                    // the screen starts in a task of its own.
                    AndroidOPermissionActivity.setPermissionCallback(InstallPermissionCallback(context, intent))
                    context.startActivity(
                        android.content.Intent(context, AndroidOPermissionActivity::class.java)
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } else {
                    installApk(context, intent)
                }
            } else {
                installApk(context, intent)
            }
        }

        /**
         * Keeps the broadcast's context and intent so installation can resume once the user grants
         * permission; a denial only shows a toast.
         */
        private inner class InstallPermissionCallback(
            private val context: android.content.Context,
            private val intent: android.content.Intent
        ) : PermissionCallback {
            override fun onGranted() {
                installApk(context, intent)
            }

            override fun onDenied() {
                ToastHelper.showToast(context, "授权失败，无法安装应用")
            }
        }
    }

    /**
     * Hands the APK of the finished download (the broadcast's EXTRA_DOWNLOAD_ID) to the package
     * installer.
     */
    private fun installApk(context: android.content.Context, intent: android.content.Intent) {
        val id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        val downloads = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        val apk = downloads.getUriForDownloadedFile(id) ?: return
        val install = android.content.Intent(android.content.Intent.ACTION_VIEW)
        install.setDataAndType(apk, "application/vnd.android.package-archive")
        install.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(install)
    }

    companion object
}
