/*
 * Prints the PDF file named by the print service. The file is memory-mapped into a buffer and
 * parsed as a PDF, then bound to a printer job with a full-page A4 format in the service's
 * orientation and offered in the native print dialog. On confirmation the job runs on a
 * PrintThread, so doExecute returns without waiting, and the controller is told success,
 * cancellation or failure. A hidden Frame owns the dialog and is disposed in the finally block on
 * every path after it is created.
 */
package selveria.cfmu.chmi.task.printing;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.printing.IPrintService;
import selveria.cfmu.chmi.task.AbstractTask;

import java.awt.Frame;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.DialogTypeSelection;
import javax.print.attribute.standard.OrientationRequested;

import javax.print.attribute.standard.DialogOwner;

public class PrintTask<S extends UIControllerStub> extends AbstractTask<S>
{
   /**
    * Supplies both the PDF file to print and the landscape flag, which is read twice: once for the
    * dialog attributes and once for the page format.
    */
   private IPrintService printService;

   public PrintTask(UsageContext ctx, IPrintService printService)
   {
      super(ctx, "Print");

      this.printService = printService;
   }

   @Override
   protected void doExecute() throws Throwable
   {
      PrinterJob printerJob= PrinterJob.getPrinterJob();
      PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
      attributes.add(DialogTypeSelection.NATIVE);
      // The Frame is never shown; it only serves as the DialogOwner of the native dialog.
      Frame f = new Frame();
      attributes.add(new DialogOwner(f));
      // This sets only the orientation the dialog starts with; the orientation the page is
      // rendered in comes from the page format below.
      OrientationRequested printerSetupOrientation = printService.isLandscape() ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT;
      attributes.add(printerSetupOrientation);

      try
      {
         PDFFile pdfFile = null;
         try
         {
            // A read or parse failure reports FAILURE and returns early; the outer finally still
            // disposes the frame.
            pdfFile = new PDFFile(getBufferFromFile(printService.getPdfFile()));
         }
         catch (IOException ioe)
         {
            // TODO: provide error information
            setStatusFinishedError(null);
            getResponsibleController().notifyPrintingStatus(ProcedureStatus.FAILURE);
            return;
         }

         PageFormat pageFormat = printerJob.defaultPage();
         Paper paper = new Paper();
         /* A4 in points, whole page imageable */
         paper.setSize(595.0,842.0);
         // Making the imageable area equal to the whole sheet, starting at 0,0, leaves no margins.
         // A 595 by 842 point page prints edge to edge.
         paper.setImageableArea(0.0,0.0,paper.getWidth(), paper.getHeight());
         pageFormat.setOrientation(printService.isLandscape() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
         pageFormat.setPaper(paper);
         PDFPrintPage printable = new PDFPrintPage(pdfFile);
         printerJob.setPrintable(printable, pageFormat);

         // printDialog returns false when the user dismisses the dialog, which takes the CANCELLED
         // branch.
         if (printerJob.printDialog(attributes))
         {
            PrintThread pt = new PrintThread(printerJob);
            pt.start();
            displayMessage("Print performed successfully");
            // SUCCESS is reported as soon as the thread starts, before print() has finished.
            // Printer errors raised later reach the user only through displayError in PrintThread.
            getResponsibleController().notifyPrintingStatus(ProcedureStatus.SUCCESS);
         }
         else
         {
            displayMessage("Print canceled");
            getResponsibleController().notifyPrintingStatus(ProcedureStatus.CANCELLED);
         }
      }

      catch (Exception e)
      {
         // Any other exception, including one from printDialog, is logged and reported as FAILURE.
         LoggerAccess.getLogger().log(e);
         // TODO: provide error information
         setStatusFinishedError(null);
         getResponsibleController().notifyPrintingStatus(ProcedureStatus.FAILURE);
      }
      finally
      {
         f.dispose();
      }
   }

   /**
    * An inner class, so run() can call the enclosing task's displayError.
    */
   class PrintThread extends Thread
   {
      PrinterJob ptPjob;

      public PrintThread(PrinterJob pj)
      {
         ptPjob= pj;
         setName(getClass().getName());
      }

      @Override
      public void run()
      {
         try
         {
            ptPjob.print();
         }
         catch (PrinterException pe)
         {
            PrintTask.this.displayError("Print Error", "", pe.getMessage());
         }
      }
   }

   /**
    * Maps the whole file read-only, from offset 0 to the channel's current size. An empty file
    * yields an empty buffer.
    */
   private static ByteBuffer getBufferFromFile(File file) throws IOException
   {
      RandomAccessFile raf = new RandomAccessFile(file, "r");
      try
      {
         FileChannel channel = raf.getChannel();
         ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY,
                                      0, channel.size());
         return buf;
      }
      finally
      {
         // the mapping stays valid after the file is closed
         raf.close();
      }
   }

}
