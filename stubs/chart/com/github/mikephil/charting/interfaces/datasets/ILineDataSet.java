// Stand-in for the MPAndroidChart library, which no registry here serves: only the members the
// app calls, written for this project.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
