/*
 * Checks that BluetoothPrintJob.Builder turns each left, center or columns call into one text
 * operation whose unused slots are empty text. It also checks that a built job keeps its
 * operations, density and paper-cut flag after the builder is used again.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BluetoothPrintJobTest {

    /**
     * The cast fails for a non-text operation. The brackets make empty slots visible, as in
     * "[||$4.50]".
     */
    private static String shape(BluetoothPrintJob.Operation operation) {
        BluetoothPrintJob.TextOperation text = (BluetoothPrintJob.TextOperation) operation;
        return "[" + text.left + "|" + text.center + "|" + text.right + "]";
    }

    @Test
    public void eachLineKeepsOneShapeAndTheBuiltJobIsFixed() {
        BluetoothPrintJob.Builder builder = BluetoothPrintJob.builder().density(28).cutPaper(true)
                .left("Noodles", BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.BOLD)
                .center(null, BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.NORMAL)
                .columns("", "$4.50", BluetoothPrintJob.FontSize.MEDIUM,
                        BluetoothPrintJob.TextStyle.NORMAL);
        BluetoothPrintJob job = builder.build();
        // Adding to the builder after build must leave the job at three operations.
        builder.left("later", BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.NORMAL);

        assertEquals(3, job.operations().size());
        assertEquals("[Noodles||]", shape(job.operations().get(0)));
        // A null center text must print as an empty slot, not as "null".
        assertEquals("[||]", shape(job.operations().get(1)));
        assertEquals("[||$4.50]", shape(job.operations().get(2)));
        assertEquals(28, job.density());
        assertEquals(true, job.cutPaper());
        // A null font size is rejected even after build, and so is a null image below.
        assertThrows(IllegalArgumentException.class, () -> builder.left("x", null,
                BluetoothPrintJob.TextStyle.NORMAL));
        assertThrows(IllegalArgumentException.class,
                () -> builder.image(null, BluetoothPrintJob.Alignment.CENTER));
    }
}
