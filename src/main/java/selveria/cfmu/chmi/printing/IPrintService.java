package selveria.cfmu.chmi.printing;

import java.io.File;

/**
 * What to print, handed in by the caller of PrintTask.
 */
public interface IPrintService {

    /**
     * @return true to print in landscape orientation, false for portrait
     */
    boolean isLandscape();

    /**
     * @return the PDF file to print
     */
    File getPdfFile();

}
