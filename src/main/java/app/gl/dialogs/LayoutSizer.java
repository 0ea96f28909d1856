package app.gl.dialogs;

import android.content.SharedPreferences;

import g.app.gl.al.activity.HomeActivity;

/**
 * Pixel size calculations from screen size and grid counts. Only saveGridSizes writes preferences.
 */
public final class LayoutSizer {

    public static final LayoutSizer instance = new LayoutSizer();

    // Private constructor ensures single instance (singleton pattern)
    private LayoutSizer() {}

    // Calculates cell, icon and text sizes for a row of columns with 2dp spacing between them
    public final int[] computeColumnSizes(int screenWidth, int columns, int maxCellSize, int defaultImgHeight) {
        // Width per column without spacing
        int columnWidth = screenWidth / columns;

        // Width per column, accounting for 2dp spacing between columns
        HomeActivity.Companion companion = HomeActivity.Companion;
        // Only the columns - 1 gaps between columns are subtracted, and columns must be above
        // zero. If dpToPx(8) is 24, 1080 px with 5 columns gives 211, imgHeight 162 and textHeight
        // (211 - 162) / 1.5 = 32.
        int spacedWidth = (screenWidth - companion.dpToPx((columns - 1) * 2)) / columns;

        // The cell never exceeds the given maximum
        int cellSize = maxCellSize;
        if (spacedWidth <= maxCellSize) {
            cellSize = spacedWidth;
        }

        // imgHeight stays uncapped and drives textHeight, while labelHeight uses the capped
        // iconHeight, so they differ once defaultImgHeight is smaller.
        int imgHeight = (int) (cellSize / 1.3);

        int iconHeight = imgHeight;
        if (iconHeight > defaultImgHeight) {
            iconHeight = defaultImgHeight;
        }

        int labelHeight = cellSize - iconHeight;

        double textHeightCalc = cellSize - imgHeight;
        textHeightCalc /= 1.5;
        int textHeight = (int) textHeightCalc;

        // Returns: cell size, icon size, text size, capped icon size, label size, column width
        return new int[] {
                cellSize,
                imgHeight,
                textHeight,
                iconHeight,
                labelHeight,
                columnWidth
        };
    }

    // Calculates icon, text, and spacing sizes for a grid layout based on available space
    public final int[] computeGridSizes(int height, int width,
                                        int rows, int columns, int defaultImgHeight) {

        // Calculate size per row, accounting for 2dp spacing around each row
        // Formula: (total - (count + 1) * spacing) / count
        HomeActivity.Companion companion = HomeActivity.Companion;
        // Here rows + 1 gaps are subtracted, covering both outer edges. If dpToPx(10) is 30 and
        // dpToPx(12) is 36, a height of 1080 in 4 rows and a width of 1920 in 5 columns give 262 by
        // 376; the smaller side yields imgHeight 201 and textHeight 40.
        int rowHeight = (height - companion.dpToPx((rows + 1) * 2)) / rows;

        // Calculate size per column, accounting for 2dp spacing around each column
        int columnWidth = (width - companion.dpToPx((columns + 1) * 2)) / columns;

        double imageHeight;

        // The smaller side drives the icon so it fits the cell both ways.
        if (columnWidth > rowHeight) {
            imageHeight = rowHeight;
        } else {
            imageHeight = columnWidth;
        }

        imageHeight /= 1.3;
        int imgHeight = (int) imageHeight;

        int iconHeight = imgHeight;
        if (iconHeight > defaultImgHeight) {
            iconHeight = defaultImgHeight;
        }

        int labelHeight = rowHeight - iconHeight;

        double textHeightCalc;

        if (columnWidth > rowHeight) {
            textHeightCalc = rowHeight;
        } else {
            textHeightCalc = columnWidth;
        }
        textHeightCalc -= imgHeight;
        textHeightCalc /= 1.5;
        int textHeight = (int) textHeightCalc;

        // Returns: row size, icon size, text size, capped icon size, label size, column size
        return new int[] {
                rowHeight,
                imgHeight,
                textHeight,
                iconHeight,
                labelHeight,
                columnWidth
        };
    }


    // Saves calculated grid dimensions to SharedPreferences for different contexts
    public final void saveGridSizes(int pageHeight, int homeHeight, int width) {
        // Get app settings instance for reading/writing preferences
        AppSettings s = AppSettings.INSTANCE;

        // Get preferences editor for batch updates
        SharedPreferences.Editor e = s.getPrefs().edit();

        // Save the current page height preference
        e.putInt("HEIGHTOFPAGE", pageHeight);

        // --- APP DRAWER LAYOUT CALCULATIONS ---
        // Read current app drawer grid configuration
        int drawerColumns = s.getPrefs().getInt("COLUMNNO", 4);      // Number of drawer columns
        int drawerRows = s.getPrefs().getInt("ROWNO", 5);       // Number of drawer rows
        int drawerImgH = s.getPrefs().getInt("IMGHEIGHT", 50);    // Current icon height in drawer
        s.getPrefs().getInt("TXTHEIGHT", 20);   // Current text height (for reference, not used)
        int drawerTxtSize = s.getPrefs().getInt("TXTSIZE", 10);     // Current text size in drawer

        // Calculate optimal sizes for drawer layout using computeGridSizes
        int[] eDrawer = computeGridSizes(pageHeight, width, drawerRows, drawerColumns, drawerImgH);

        // --- APPLY DRAWER ICON HEIGHT (WITH CONSTRAINTS) ---
        int newDrawerImgH;
        // Choose the smaller value between calculated size and current size
        // This prevents icons from growing larger than originally configured
        if (eDrawer[3] >= drawerImgH) {
            // eDrawer[3] is already capped at drawerImgH, so the stored icon height never grows.
            newDrawerImgH = drawerImgH;  // Keep current icon height
        } else {
            newDrawerImgH = eDrawer[3];  // Use calculated smaller size
        }

        // --- APPLY DRAWER TEXT HEIGHT ---
        // Simple calculation: total row height minus icon height
        int newDrawerTxtH = eDrawer[0] - newDrawerImgH;

        // --- APPLY DRAWER TEXT SIZE (WITH CONSTRAINTS) ---
        int newDrawerTxtSize;
        // Calculated text size reduced by 2
        int textSizeWithPadding = eDrawer[2] - 2;
        // Choose smaller of: reduced calculated size or current size
        if (textSizeWithPadding <= drawerTxtSize) {
            // Text size only shrinks, and the computed height minus 2 can reach zero or below for
            // very small cells.
            newDrawerTxtSize = textSizeWithPadding;  // Use calculated value
        } else {
            newDrawerTxtSize = drawerTxtSize;        // Keep current value
        }

        // Save calculated drawer values to preferences
        e.putInt("IMGHEIGHT", newDrawerImgH);      // Drawer icon height
        e.putInt("TXTHEIGHT", newDrawerTxtH);      // Drawer text height
        e.putInt("TXTSIZE", newDrawerTxtSize);     // Drawer text size
        // The HIDED keys always receive the same values as the drawer keys.
        e.putInt("HIDEDIMGHEIGHT", newDrawerImgH);
        e.putInt("HIDEDTXTHEIGHT", newDrawerTxtH);
        e.putInt("HIDEDTXTSIZE", newDrawerTxtSize);

        // --- HOME SCREEN LAYOUT CALCULATIONS ---
        // Read current home screen grid configuration
        int homeColumns = s.getPrefs().getInt("HOMECOLUMNNO", 4);    // Number of home screen columns
        int homeRows = s.getPrefs().getInt("HOMEROWNO", 5);     // Number of home screen rows
        int homeImgH = s.getPrefs().getInt("HOMEIMGHEIGHT", 50);  // Current home icon height
        s.getPrefs().getInt("HOMETXTHEIGHT", 20); // Current home text height (for reference)
        int homeTxtSize = s.getPrefs().getInt("HOMETXTSIZE", 10);   // Current home text size

        // Calculate optimal sizes for home screen layout
        int[] eHome = computeHomeSizes(homeHeight, width, homeRows, homeColumns, homeImgH);

        // --- APPLY HOME ICON HEIGHT (WITH CONSTRAINTS) ---
        int newHomeImgH;
        // Same constraint logic: prevent icon from exceeding original configured size
        if (eHome[3] >= homeImgH) {
            // eHome comes from computeHomeSizes, which subtracts no spacing, but the same
            // never-grow rule applies.
            newHomeImgH = homeImgH;  // Keep current home icon height
        } else {
            newHomeImgH = eHome[3];  // Use calculated smaller size
        }

        // --- APPLY HOME TEXT HEIGHT ---
        // Calculate maximum available height for text on home screen
        int newHomeTxtH = eHome[0] - newHomeImgH;

        // --- APPLY HOME TEXT SIZE (WITH CONSTRAINTS) ---
        int newHomeTxtSize;
        int homeTextSizeWithPadding = eHome[2] - 2;        // Calculated size reduced by 2
        // Choose smaller value to prevent text from growing too large
        if (homeTextSizeWithPadding <= homeTxtSize) {
            newHomeTxtSize = homeTextSizeWithPadding;  // Use calculated size
        } else {
            newHomeTxtSize = homeTxtSize;              // Keep current size
        }

        // Save calculated home screen values to preferences
        e.putInt("HOMEIMGHEIGHT", newHomeImgH);      // Home icon height
        e.putInt("HOMETXTHEIGHT", newHomeTxtH);      // Home text height
        e.putInt("HOMETXTSIZE", newHomeTxtSize);     // Home text size

        // Apply all changes to SharedPreferences
        e.commit();
    }

    // Calculates grid sizes for folders with different proportions than regular grids
    public final int[] computeFolderSizes(int screenWidth, int columns, int defaultImgHeight) {
        // Calculate width per column (accounting for 2dp spacing around each column)
        // Formula: (totalWidth - (columnCount + 1) * spacing) / columnCount
        HomeActivity.Companion companion = HomeActivity.Companion;
        // If dpToPx(12) is 36, 1080 px with 5 columns gives 208, imgHeight 160,
        // imgHorizontalPadding 53, imgWidth 48 and horizontalPadding 261. That is always column
        // width plus imgHeight / 3.
        int columnTotalWidth = (screenWidth - companion.dpToPx((columns + 1) * 2)) / columns;

        double imageHeight = (double) columnTotalWidth / 1.3d;
        int imgHeight = (int) imageHeight;
        int imgHorizontalPadding = imgHeight / 3;

        int imgWidth = columnTotalWidth - imgHeight;
        int horizontalPadding = imgWidth + imgHorizontalPadding + imgHeight;

        int iconHeight = imgHeight;
        if (iconHeight > defaultImgHeight) {
            iconHeight = defaultImgHeight;
        }

        int paddingH = horizontalPadding - iconHeight;

        return new int[] {
                horizontalPadding,
                imgHeight,
                imgHorizontalPadding,
                iconHeight,
                paddingH,
                columnTotalWidth
        };
    }


    // Calculates grid sizes specifically for the home screen
    public final int[] computeHomeSizes(int height, int width, int rows, int columns, int defaultImgHeight) {
        // Same calculations as computeGridSizes, without spacing
        int rowHeight = height / rows;
        // No spacing is subtracted here. A height of 1080 in 4 rows and a width of 1920 in 5
        // columns give 270 by 384, imgHeight 207 and textHeight (270 - 207) / 1.5 = 42.
        int columnWidth = width / columns;

        double imageHeight;

        // Use the smaller dimension to determine base icon size
        if (columnWidth > rowHeight) {
            imageHeight = rowHeight;
        } else {
            imageHeight = columnWidth;
        }

        // Convert to int and cap at default height
        imageHeight /= 1.3;
        int imgHeight = (int) imageHeight;
        int iconHeight = imgHeight;
        if (iconHeight > defaultImgHeight) {
            iconHeight = defaultImgHeight;
        }
        int labelHeight = rowHeight - iconHeight;

        double textHeightCalc;
        if (columnWidth > rowHeight) {
            textHeightCalc = rowHeight;
        } else {
            textHeightCalc = columnWidth;
        }
        textHeightCalc -= imgHeight;
        textHeightCalc /= 1.5;
        int textHeight = (int) textHeightCalc;

        return new int[] {
                rowHeight,
                imgHeight,
                textHeight,
                iconHeight,
                labelHeight,
                columnWidth
        };

    }

    // Calculates icon and text sizes for 5-column layouts
    public final int[] computeIconSizes(int screenWidth, int defaultIconSize) {
        // Calculate width per column after an 8dp margin
        HomeActivity.Companion companion = HomeActivity.Companion;
        int splitGap = companion.dpToPx(8);
        // The column count is fixed at 5. If dpToPx(8) is 24, 1080 px gives 211, imgHeight 162,
        // horizontalPadding 49 + 81 + 162 = 292 and imgHorizontalPadding 54.
        int columnWidth = (screenWidth - splitGap) / 5;

        double imageHeight;
        imageHeight = columnWidth;

        imageHeight /= 1.3;
        int imgHeight = (int) imageHeight;
        int imgWidth = columnWidth - imgHeight;
        int horizontalPadding = imgWidth + (imgHeight / 2) + imgHeight;
        int imgHorizontalPadding = imgHeight / 3;
        int iconHeight = imgHeight;
        if (iconHeight > defaultIconSize) {
            iconHeight = defaultIconSize;
        }

        int labelSpace = horizontalPadding - iconHeight;

        // Indexes 1 and 2 are the reverse of computeFolderSizes: here index 1 is
        // imgHorizontalPadding and index 2 is imgHeight.
        return new int[] {
                horizontalPadding,
                imgHorizontalPadding,
                imgHeight,
                iconHeight,
                labelSpace
        };
    }
}
