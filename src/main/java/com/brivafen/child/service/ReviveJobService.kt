/*
 * Asks KeepAliveScheduler to keep the guardian service running and to schedule this job again each
 * time the job fires, then finishes at once.
 */
package com.brivafen.child.service

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * JobScheduler 回调：确保守护服务在运行，并重新排期本 job。返回 false：无需保持 job 存活。
 */
class ReviveJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        Diagnostics.breadcrumb("Job 唤起", "ReviveJobService.onStartJob")
        KeepAliveScheduler.ensureGuardianRunning(applicationContext)
        KeepAliveScheduler.scheduleJob(applicationContext)
        // False tells JobScheduler that the work is already done.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // True asks JobScheduler to reschedule the job if it is stopped early.
        return true
    }
}
