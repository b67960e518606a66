/*
 * Writes a single-sheet Excel workbook with the jxl library in two passes. writeHeaderSheet
 * recreates the file with an optional merged title row and a header row, then returns the cell
 * just below them. writeRows reopens that file, copies it into a writable workbook and appends
 * body rows at the given position. The cell formats and the auto-size column view are built in
 * writeHeaderSheet and kept in fields, so writeRows should run on the same instance after it.
 * Failures are printed and reported as null or false rather than thrown.
 */
package com.sysato.me.activity.export;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ExcelWriter {

	/**
	 * Zero-based column and row indexes, as jxl uses them; the no-argument form means the top-left
	 * cell.
	 */
	public static class CellPosition {
		public int column = 0;
		public int row = 0;

		public CellPosition() {
		}

		public CellPosition(int column, int row) {
			this.column = column;
			this.row = row;
		}
	}

	private static final WritableFont.FontName baseFont = WritableFont.ARIAL;

	/**
	 * Auto-size column view applied to every column written; it is set only in initFormats.
	 */
	private CellView workbookSettings = null;
	private WritableCellFormat headerFormat = null;
	private WritableCellFormat bodyFormat = null;
	private WritableCellFormat titleFormat = null;

	/**
	 * Rebuilds all four fields on each call and returns false if jxl rejects any format setting,
	 * which makes writeHeaderSheet give up before touching the file.
	 */
	private boolean initFormats() {
		try {
			workbookSettings = new CellView();
			workbookSettings.setAutosize(true);

			WritableFont titleFont = new WritableFont(baseFont, 16, WritableFont.BOLD);
			titleFont.setColour(Colour.PALE_BLUE);
			titleFormat = new WritableCellFormat(titleFont);
			titleFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			titleFormat.setAlignment(Alignment.CENTRE);
			titleFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
			titleFormat.setBackground(Colour.BLUE2);

			WritableFont headerFont = new WritableFont(baseFont, 12, WritableFont.BOLD);
			headerFormat = new WritableCellFormat(headerFont);
			headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			headerFormat.setAlignment(Alignment.CENTRE);
			headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
			headerFormat.setBackground(Colour.PALE_BLUE);

			WritableFont bodyFont = new WritableFont(baseFont, 12);
			bodyFormat = new WritableCellFormat(bodyFont);
			bodyFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			bodyFormat.setVerticalAlignment(VerticalAlignment.CENTRE);

		} catch (WriteException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Deletes any existing file and creates an empty one first, returning null if the parent
	 * directory cannot be made or the old file cannot be written or removed. The result is a copy
	 * of startPosition moved down one row for a title and one more for a non-empty header list;
	 * the caller's object is not changed. For example, start (1,1) with a title and four headers
	 * merges columns 1 to 4 of row 1, puts the headers in row 2 and returns (1,3).
	 */
	public CellPosition writeHeaderSheet(final File outputFile, final List<String> headers, final String title,
			final CellPosition startPosition) {
		if (null == outputFile || !initFormats() || outputFile.isDirectory()) {
			return null;
		}

		try {
			if (!outputFile.getParentFile().exists() && !outputFile.getParentFile().mkdirs()) {
				return null;
			}

			if (outputFile.exists() && (!outputFile.canWrite() || !outputFile.delete())) {
				return null;
			}

			if (!outputFile.createNewFile()) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		CellPosition endPosition = null;
		// A null start means writing from the top-left cell.
		if (startPosition == null) {
			endPosition = new CellPosition();
		}
		else {
			endPosition = new CellPosition(startPosition.column, startPosition.row);
		}

		boolean ret = false;
		WritableWorkbook workbook = null;

		try {
			WorkbookSettings settings = new WorkbookSettings();
			settings.setEncoding("UTF-8");
			workbook = Workbook.createWorkbook(outputFile, settings);

			WritableSheet sheet = workbook.createSheet("Sheet 1", 0);
			if (null != sheet) {
				if (null != title) {
					int titleRow = endPosition.row;
					int leftColumn = endPosition.column;
					// Without headers, the title occupies just one column.
					int rightColumn = endPosition.column + (null != headers ? headers.size() : 1) - 1;

					// title spans all header columns
					sheet.mergeCells(leftColumn, titleRow, rightColumn, titleRow);
					Label mergedCellText = new Label(leftColumn, titleRow, title, titleFormat);
					sheet.addCell(mergedCellText);

					sheet.setColumnView(leftColumn, workbookSettings);
					sheet.setRowView(titleRow, 600);

					++endPosition.row;
				}

				if (null != headers && !headers.isEmpty()) {
					int headerRow = endPosition.row;
					int column = endPosition.column;

					for (int i = 0; i < headers.size(); ++i) {
						Label columnName = new Label(column, headerRow, headers.get(i), headerFormat);
						sheet.addCell(columnName);
						sheet.setColumnView(column, workbookSettings);
						++column;
					}

					sheet.setRowView(headerRow, 400);

					++endPosition.row;
				}

				// If createSheet returned null, this is skipped, ret stays false and the method
				// returns null.
				workbook.write();
				ret = true;
			}

		} catch (RowsExceededException e) {
			e.printStackTrace();
			ret = false;
		} catch (WriteException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			// close runs on both success and failure so the file is released. Errors while closing
			// are only printed and do not change the result.
			if (workbook != null) {
				try {
					workbook.close();
				} catch (WriteException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!ret) {
			return null;
		}

		return endPosition;
	}

	/**
	 * Writes to sheet 0, the only sheet writeHeaderSheet creates.
	 */
	public boolean writeRows(final File file, final String[][] rows, final CellPosition startPosition) {
		return writeRows(file, rows, startPosition, 0);
	}

	/**
	 * A null or empty rows array counts as success without opening the file, while a missing or
	 * unwritable file, or a null start, fails. Rows go down from startPosition.row, one per array
	 * entry, with cells left to right from startPosition.column. startPosition itself is not
	 * moved, and each row may have its own length.
	 */
	public boolean writeRows(final File file, final String[][] rows, final CellPosition startPosition, int sheetIndex) {
		if (null == file || !file.exists() || !file.canWrite()) {
			return false;
		}

		if (null == startPosition) {
			return false;
		}

		if (null == rows || rows.length == 0) {
			return true;
		}

		int dataRow = startPosition.row;
		boolean ret = false;
		WritableWorkbook workbook = null;
		InputStream inputStream = null;

		try {
			WorkbookSettings settings = new WorkbookSettings();
			settings.setEncoding("UTF-8");
			// The workbook parsed from this stream is copied into a new writable workbook aimed at
			// the same file, so writing replaces the file with the old content plus the new rows.
			inputStream = new FileInputStream(file);
			// reopen the existing file and append below the given position
			workbook = Workbook.createWorkbook(file, Workbook.getWorkbook(inputStream), settings);

			WritableSheet sheet = workbook.getSheet(sheetIndex);
			if (null != sheet) {
				for (int row = 0; row < rows.length; ++row) {

					int column = startPosition.column;
					for (int i = 0; i < rows[row].length; ++i) {
						// Null cells are written as empty text, so every column in the row still
						// gets a bordered body cell.
						Label cellText = new Label(column, dataRow, (rows[row][i] != null ? rows[row][i] : ""), bodyFormat);
						sheet.addCell(cellText);
						sheet.setColumnView(column, workbookSettings);
						++column;
					}

					sheet.setRowView(dataRow, 400);
					++dataRow;
				}

				workbook.write();
				ret = true;
			}

		} catch (Exception e) {
			// Any exception is printed and turned into false; the finally block closes the
			// workbook before the input stream.
			e.printStackTrace();
			ret = false;
		} finally {
			if (workbook != null) {
				try {
					workbook.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}
}
