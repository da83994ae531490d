// Stand-in for OK Tracer's crash report entry point (a crash reporting library): the pay SDK imports it and calls nothing on it.
package ru.ok.tracer.lite.crash.report

object TracerCrashReportLite
