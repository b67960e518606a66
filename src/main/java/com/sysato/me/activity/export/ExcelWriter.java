package com.sysato.me.activity.export;

import a.c.c;
import a.c.e;
import a.c.p;
import a.e.a.cb;
import a.e.f;
import a.e.k;
import a.e.l;
import a.e.o;
import a.e.q;
import a.g;
import a.w;
import a.x;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Writes in two passes. writeHeaderSheet creates the file fresh with the title and headers, then
 * writeRows reopens it and adds rows below. Both report failure through the return value instead
 * of throwing.
 */
public class ExcelWriter {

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

	private static final l.b baseFont = l.b;

	private g workbookSettings = null;
	private k headerFormat = null;
	private k bodyFormat = null;
	private k titleFormat = null;

	/**
	 * writeRows uses the formats set here, so it relies on an earlier writeHeaderSheet call on the
	 * same instance.
	 */
	private boolean initFormats() {
		try {
			workbookSettings = new g();
			workbookSettings.b(true);

			l titleFont = new l(baseFont, 16, l.g);
			titleFont.a(e.S);
			titleFormat = new k(titleFont);
			titleFormat.a(a.c.b.b, c.b);
			titleFormat.b(a.c.a_2.c);
			titleFormat.b(p.b);
			titleFormat.a(e.N);

			l headerFont = new l(baseFont, 12, l.g);
			headerFormat = new k(headerFont);
			headerFormat.a(a.c.b.b, c.b);
			headerFormat.b(a.c.a_2.c);
			headerFormat.b(p.b);
			headerFormat.a(e.S);

			l bodyFont = new l(baseFont, 12);
			bodyFormat = new k(bodyFont);
			bodyFormat.a(a.c.b.b, c.b);
			bodyFormat.b(p.b);

		} catch (q e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public CellPosition writeHeaderSheet(final File outputFile, final List<String> headers, final String title,
			final CellPosition startPosition) {
		// Formats are built before the file is touched, so a format failure returns null without
		// creating a file.
		if (null == outputFile || !initFormats() || outputFile.isDirectory()) {
			return null;
		}

		try {
			if (!outputFile.getParentFile().exists() && !outputFile.getParentFile().mkdirs()) {
				return null;
			}

			// An existing file is deleted and recreated, so each call starts from an empty file. A
			// read-only or undeletable file yields null.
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

		// Works on a copy so the caller's position is left unchanged. A null start means column 0,
		// row 0.
		CellPosition endPosition = null;
		if (startPosition == null) {
			endPosition = new CellPosition();
		}
		else {
			endPosition = new CellPosition(startPosition.column, startPosition.row);
		}

		boolean ret = false;
		a.e.p workbook = null;

		try {
			x settings = new x();
			settings.a("UTF-8");
			workbook = w.a(outputFile, settings);

			o sheet = workbook.a("Sheet 1", 0);
			if (null != sheet) {
				if (null != title) {
					int titleRow = endPosition.row;
					int leftColumn = endPosition.column;
					// For example, start column 1 with 4 headers spans columns 1 to 4.
					int rightColumn = endPosition.column + headers.size() - 1;

					// title spans all header columns
					sheet.a(leftColumn, titleRow, rightColumn, titleRow);
					f mergedCellText = new f(leftColumn, titleRow, title, titleFormat);
					sheet.a(mergedCellText);

					sheet.a(leftColumn, workbookSettings);
					sheet.b(titleRow, 600);

					// Each written block moves the row down, so the returned position is the first
					// free row. With a title and headers from row 1, that is row 3.
					++endPosition.row;
				}

				if (null != headers && !headers.isEmpty()) {
					int headerRow = endPosition.row;
					int column = endPosition.column;

					for (int i = 0; i < headers.size(); ++i) {
						f columnName = new f(column, headerRow, headers.get(i), headerFormat);
						sheet.a(columnName);
						sheet.a(column, workbookSettings);
						++column;
					}

					sheet.b(headerRow, 400);

					++endPosition.row;
				}

				workbook.c();
				ret = true;
			}

		} catch (cb e) {
			e.printStackTrace();
			ret = false;
		} catch (q e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if (workbook != null) {
				try {
					workbook.b();
				} catch (q e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// On failure the newly created file may remain on disk.
		if (!ret) {
			return null;
		}

		return endPosition;
	}

	/**
	 * Always writes to the first sheet.
	 */
	public boolean writeRows(final File file, final String[][] rows, final CellPosition startPosition) {
		return writeRows(file, rows, startPosition, 0);
	}

	public boolean writeRows(final File file, final String[][] rows, final CellPosition startPosition, int sheetIndex) {
		if (null == file || !file.exists() || !file.canWrite()) {
			return false;
		}

		if (null == startPosition) {
			return false;
		}

		// Empty input counts as success and leaves the file untouched.
		if (null == rows || rows.length == 0) {
			return true;
		}

		int dataRow = startPosition.row;
		boolean ret = false;
		a.e.p workbook = null;
		InputStream inputStream = null;

		try {
			x settings = new x();
			settings.a("UTF-8");
			inputStream = new FileInputStream(file);
			// reopen the existing file and append below the given position
			workbook = w.a(file, w.a(inputStream), settings);

			o sheet = workbook.a(sheetIndex);
			if (null != sheet) {
				for (int row = 0; row < rows.length; ++row) {

					int column = startPosition.column;
					// Each row's own length sets how many cells it gets, so rows may differ in
					// width.
					for (int i = 0; i < rows[row].length; ++i) {
						// Null values are written as empty text so every column in the row still
						// gets a cell.
						f cellText = new f(column, dataRow, (rows[row][i] != null ? rows[row][i] : ""), bodyFormat);
						sheet.a(cellText);
						sheet.a(column, workbookSettings);
						++column;
					}

					sheet.b(dataRow, 400);
					++dataRow;
				}

				workbook.c();
				ret = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if (workbook != null) {
				try {
					workbook.b();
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
