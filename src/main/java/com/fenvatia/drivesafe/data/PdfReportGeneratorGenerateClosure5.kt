/*
 * Prepends a check mark and a space to the label, matching AnchorCheckLabel's output.
 */
package com.fenvatia.drivesafe.data

internal object PdfReportGeneratorGenerateClosure5 : (String) -> CharSequence {
    override fun invoke(label: String): CharSequence {
        return "✓ $label"
    }
}
