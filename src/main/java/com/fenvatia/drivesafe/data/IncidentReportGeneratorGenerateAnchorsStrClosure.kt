package com.fenvatia.drivesafe.data

internal object IncidentReportGeneratorGenerateAnchorsStrClosure : (String) -> CharSequence {
    override fun invoke(label: String): CharSequence {
        return "\u2713 $label"
    }
}
