/*
 * Runs one of three jobs chosen by kind, and all of them share state only through the public
 * fields of the activity passed in. Kind 1 is the analysis frame: on its first successful run it
 * starts the recorder and a second instance of kind 0 on its own thread. Kind 0 reads raw audio,
 * averages groups of values and writes them into a ring that the frame later copies into an FFT.
 * The frame then turns the spectrum into band, octave and overall dB levels, applies calibration,
 * keeps statistics and an output ring, and reposts itself on the handler. Any other kind lays out
 * the screen, builds the paints and scaled bitmaps, counts progress in loadStep and sets isReady
 * last.
 */
package app.meter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioRecord;
import android.util.DisplayMetrics;

import com.keuwl.splmeter.MainActivity;

import util.PaintFactory;

/**
 * A single Runnable type covers all three jobs. Its own fields are the job selector and the
 * activity, so threads running different kinds exchange data only by reading and writing the
 * activity's fields.
 */
public final class MeterTask implements Runnable {
    /**
     * 0 selects the reader loop, 1 the periodic analysis frame, and every other value the one-time
     * layout and resource setup.
     */
    public final int kind;
    /**
     * Holds every buffer, flag, size and paint that the jobs read or fill in; this class keeps no
     * copies of its own.
     */
    public final MainActivity activity;

    public MeterTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each case returns when its job ends, so at most one job runs per call of run.
        switch (this.kind) {
            case 0:
                // reads audio and stores averaged samples in the ring buffer
                while (activity.audioRunning) {
                    // readSize is the count actually returned. If read returns a negative error
                    // code, the for loop below runs zero times and the outer loop simply reads
                    // again.
                    int readSize = activity.audioRecord.read(activity.audioBuffer, 0, activity.halfBufferSize);
                    for (int i = 0; i < readSize; i++) {
                        // The group counter and ring index live on the activity, so a group that
                        // is only partly summed when one read ends carries on into the next read.
                        int subCount = activity.sampleSubCount;
                        float[] samples = activity.sampleRing;
                        // The first value of a group clears its slot, because the slot still holds
                        // the averaged value from the previous pass around the ring.
                        if (subCount == 0) {
                            samples[activity.sampleIndex] = 0.0F;
                        }
                        int index = activity.sampleIndex;
                        // The running sum is kept in the ring slot itself, so during a group that
                        // slot holds a partial sum rather than a sample.
                        float sum = samples[index] += activity.audioBuffer[i];
                        subCount++;
                        activity.sampleSubCount = subCount;
                        // The divisor is read on every value, so a change takes effect within the
                        // current group. Example: divisor 4 with values 1, 2, 3 and 6 sums to 12
                        // and leaves 3.0 in the slot.
                        int divisor = activity.sampleRateDivisor;
                        if (subCount >= divisor) {
                            samples[index] = sum / divisor;
                            index++;
                            // The index moves on only after the slot holds the finished mean. The
                            // slot at sampleIndex is therefore always the one being filled.
                            activity.sampleIndex = index;
                            // The index wraps only after passing fftSize, so sampleRing must
                            // have at least fftSize + 1 entries. processAudio's read loop depends
                            // on that same size.
                            if (index > activity.fftSize) {
                                activity.sampleIndex = 0;
                            }
                            // Clearing the counter makes the next value start a fresh group in the
                            // new slot.
                            activity.sampleSubCount = 0;
                        }
                    }
                }
                // Reached only when audioRunning turns false, which ends the reader thread.
                return;
            case 1:
                // The frame job schedules its own next run, so nothing further happens in run
                // after it returns.
                processAudio();
                return;
            default: {
                // loadStep is raised at several points in this branch, so its value shows how far
                // the setup has progressed.
                activity.loadStep++;
                // Reserves a strip at the top whose height grows with screen width. Example: width
                // 1080 gives 1080 / 320 × 50 = 168.75, ceil 169, plus 2, so top = 171.
                float top = (float) Math.ceil(activity.screenWidth / 320.0F * 50.0F) + 2.0F;
                float availableHeight = activity.screenHeight - top;
                // The layout is designed on a 960 × 1600 grid, and both scale factors compare the
                // space left against that grid.
                float heightScale = availableHeight / 1600.0F;
                float screenWidth = activity.screenWidth;
                float widthScale = screenWidth / 960.0F;
                // The smaller factor wins, so the whole grid fits. Example: a 1080 × 1920 screen
                // with top 171 leaves 1749. heightScale = 1.0931 and widthScale = 1.125, so the
                // height limits the layout. contentWidth becomes 1049.4 and sideMargin becomes
                // (1080 − 1049.4) / 2 = 15.3.
                if (heightScale < widthScale) {
                    activity.topMargin = top;
                    activity.contentHeight = availableHeight;
                    activity.sideMargin = (screenWidth - (activity.contentWidth = heightScale * 960.0F)) * 0.5F;
                } else {
                    activity.sideMargin = 0.0F;
                    activity.contentWidth = screenWidth;
                    // When the width limits the layout, the content fills the full width and its
                    // height is set to the same 960:1600 ratio. The vertical position comes from
                    // PaintFactory.centerOffset with the spare height, the content height, 0.5 and
                    // the top reserve.
                    activity.topMargin = PaintFactory.centerOffset(availableHeight, activity.contentHeight = widthScale * 1600.0F, 0.5F, top);
                }
                float contentHeight = activity.contentHeight;
                float topMargin = activity.topMargin;
                float contentWidth = activity.contentWidth;
                // From here on, every position is a fixed fraction of contentWidth or
                // contentHeight plus the matching margin, so the whole layout scales as one.
                float meterWidth = 0.70625F * contentWidth;
                activity.labelSize = 0.34F * contentHeight;
                float titleY = activity.titleY = 0.10375F * contentHeight + topMargin;
                activity.meterWidth = meterWidth;
                float sideMargin = activity.sideMargin;
                activity.meterX = 0.146875F * contentWidth + sideMargin;
                activity.displayCenterX = contentWidth * 0.5F + sideMargin;
                // The casts to int snap these edges to whole pixels before later sizes are derived
                // from them.
                float bottomY = activity.bottomY = (int) (contentHeight * 0.4425F + topMargin);
                float barHeight = activity.barHeight = (int) (meterWidth * 0.6F);
                // The padding is meterWidth × 0.02 truncated, and the spinner is twice that.
                // Example: meterWidth 741 gives 14.82, truncated to 14, so spinnerSize = 28.
                activity.spinnerSize = (activity.spinnerPadding = (int) (meterWidth / 600.0F * 12.0F)) * 2.0F;
                // The space left between the title line and the bottom line once the bar height is
                // taken out.
                activity.gapSize = (int) (bottomY - titleY - barHeight);
                activity.drawMatrix = new Matrix();
                float labelSize = activity.labelSize;
                activity.smallTextSize = labelSize * 0.11F;
                activity.tinyTextSize = 0.075F * labelSize;
                activity.needleX = activity.meterWidth * 0.5F + activity.meterX;
                // Three readout baselines sit at 76 %, 86 % and 96 % of labelSize below the title
                // line, so they keep their spacing at every scale.
                activity.readoutY1 = 0.76F * labelSize + titleY;
                activity.readoutY2 = 0.86F * labelSize + titleY;
                activity.readoutY3 = 0.96F * labelSize + titleY;
                activity.labelTextSize = labelSize * 0.085F;
                float side = activity.sideMargin;
                float width = activity.contentWidth;
                // The panel spans the middle two thirds of the content width, from 1/6 to 5/6.
                float panelLeft = (int) (0.16666667F * width + side);
                activity.panelX = panelLeft;
                float marginTop = activity.topMargin;
                float height = activity.contentHeight;
                float panelTop = activity.panelY = (int) (0.52875F * height + marginTop);
                float panelW = (int) (0.6666667F * width);
                activity.panelWidth = panelW;
                float panelH = (int) (0.33375F * height);
                activity.panelHeight = panelH;
                // Graph text scales 11 by screenDensity / 160. Example: 480 gives 33.
                float textSize = (int) (activity.screenDensity / 160.0F * 11.0F);
                activity.graphTextSize = textSize;
                // The graph is inset from the panel to leave room for axis labels: 2.5 text
                // heights on the left, 3 in total across the width, 1 at the top and 3.7 in total
                // down the height. Example: textSize 33 puts graphLeft 82.5 px right of panelLeft.
                float graphLeft = activity.graphLeft = 2.5F * textSize + panelLeft;
                float threeRows = textSize * 3.0F;
                float graphWidth = activity.graphWidth = panelW - threeRows;
                float graphTop = textSize * 1.0F + panelTop;
                activity.graphTop = graphTop;
                activity.graphBottom = (activity.graphHeight = panelH - 3.7F * textSize) + graphTop;
                // The histogram shares the graph's text size, left edge, width and top. Only its
                // height differs, at panelH minus three text heights.
                activity.histTextSize = textSize;
                activity.histLeft = graphLeft;
                activity.histWidth = graphWidth;
                activity.histTop = graphTop;
                activity.histBottom = graphTop + (activity.histHeight = panelH - threeRows);
                // Each icon is 3/16 of the content width. The button columns sit at 0.125, 0.3125,
                // 0.5 and 0.6875, 3/16 apart, so the four icons touch and the row spans 0.125 to
                // 0.875, centred.
                activity.iconWidth = (int) (0.1875F * width);
                activity.iconHeight = (int) (0.0625F * height);
                // Two rows of four buttons, at 45 % and 88.125 % of the content height. Each row
                // of the row pair shares one Y value.
                float upperButtonY = (int) (0.45F * height + marginTop);
                activity.button4Y = upperButtonY;
                activity.button3Y = upperButtonY;
                activity.button2Y = upperButtonY;
                activity.button1Y = upperButtonY;
                float lowerButtonY = (int) (0.88125F * height + marginTop);
                activity.button8Y = lowerButtonY;
                activity.button7Y = lowerButtonY;
                activity.button6Y = lowerButtonY;
                activity.button5Y = lowerButtonY;
                activity.button1X = activity.button5X = (int) (0.125F * width + side);
                activity.button2X = activity.button6X = (int) (0.3125F * width + side);
                activity.button3X = activity.button7X = (int) (width * 0.5F + side);
                activity.button4X = activity.button8X = (int) (width * 0.6875F + side);
                activity.infoY = (int) (height * 0.11F + marginTop);
                activity.infoHeight = (int) (0.21125F * height);
                activity.infoX = panelLeft;
                activity.infoWidth = panelW;
                // Measured from a line at 11.625 % of the content height down to bottomY.
                activity.infoGap = (int) (activity.bottomY - (height * 0.11625F + marginTop));
                activity.path = new Path();
                float panelHeight = activity.panelHeight;
                // Menu sizes all derive from one unit of panelHeight / 8, truncated to whole
                // pixels. Rows are counted upward from the panel's bottom edge.
                int unit = (int) (panelHeight / 8.0F);
                activity.menuUnit = unit;
                float unitSize = unit;
                float halfUnit = unitSize * 0.5F;
                activity.menuTextSize = halfUnit;
                // The menu text is half a unit high and the item column is 4.6 units wide.
                float itemWidth = activity.menuItemWidth = 4.6F * unitSize;
                float panelX = activity.panelX;
                float menuLeft = unitSize * 0.2F + panelX;
                activity.menuLeft = menuLeft;
                activity.menuTextX = menuLeft + halfUnit;
                float panelY = activity.panelY;
                float menuBottom = panelY + panelHeight;
                activity.menuBottom = menuBottom;
                // The option column starts 0.15 unit to the right of the item column, and every
                // option's caption is inset by half a unit.
                float optionX = 0.15F * unitSize + (menuLeft + itemWidth);
                activity.option1X = optionX;
                // Options 1 to 3 sit 7, 6 and 5 units above the menu bottom, each one unit tall,
                // with widths of 2.3, 2.4 and 4.3 units.
                activity.option1Y = menuBottom - unit * 7;
                activity.option1Width = 2.3F * unitSize;
                activity.option1Height = unitSize;
                float optionTextX = halfUnit + optionX;
                activity.option1TextX = optionTextX;
                activity.option2X = optionX;
                activity.option2Y = menuBottom - unit * 6;
                activity.option2Width = 2.4F * unitSize;
                activity.option2Height = unitSize;
                activity.option2TextX = optionTextX;
                activity.option3X = optionX;
                activity.option3Y = menuBottom - unit * 5;
                activity.option3Width = 4.3F * unitSize;
                activity.option3Height = unitSize;
                activity.option3TextX = optionTextX;
                activity.option4X = optionX;
                // Options 4 to 7 all share this row and the same X, differing only in width.
                float lowerOptionY = menuBottom - unit * 4;
                activity.option4Y = lowerOptionY;
                activity.option4Width = 3.6F * unitSize;
                activity.option4Height = unitSize;
                activity.option4TextX = optionTextX;
                activity.option5X = optionX;
                activity.option5Y = lowerOptionY;
                activity.option5Width = 2.8F * unitSize;
                activity.option5Height = unitSize;
                activity.option5TextX = optionTextX;
                activity.option6X = optionX;
                activity.option6Y = lowerOptionY;
                float narrowOptionWidth = activity.option6Width = 2.05F * unitSize;
                activity.option6Height = unitSize;
                activity.option6TextX = optionTextX;
                activity.option7X = optionX;
                activity.option7Y = lowerOptionY;
                activity.option7Width = narrowOptionWidth;
                activity.option7Height = unitSize;
                activity.option7TextX = optionTextX;
                activity.smallLabelSize = (int) (panelHeight / 16.0F);
                float panelWidth = activity.panelWidth;
                // The calibration dialog is inset 5 % on each side of the panel and runs from 20 %
                // to 80 % of its height.
                float dialogLeft = activity.dialogLeft = (int) (0.05F * panelWidth + panelX);
                activity.dialogWidth = (int) (panelWidth * 0.9F);
                activity.dialogTop = (int) (0.2F * panelHeight + panelY);
                activity.dialogHeight = (int) (0.6F * panelHeight);
                activity.dialogTextSize = (int) (0.06F * panelHeight);
                activity.setButtonX = dialogLeft;
                // Each of the three buttons is 27 % of the panel width, at 5 %, 36.5 % and 68 %.
                // That leaves gaps of 4.5 % between them and a 5 % margin at the right (68 + 27 =
                // 95).
                float buttonWidth = (int) (0.27F * panelWidth);
                activity.setButtonWidth = buttonWidth;
                float buttonY = (int) (0.83F * panelHeight + panelY);
                activity.setButtonY = buttonY;
                float buttonHeight = (int) (panelHeight * 0.12F);
                activity.setButtonHeight = buttonHeight;
                activity.clearButtonX = (int) (0.365F * panelWidth + panelX);
                activity.clearButtonWidth = buttonWidth;
                activity.clearButtonY = buttonY;
                activity.clearButtonHeight = buttonHeight;
                activity.cancelButtonX = (int) (panelWidth * 0.68F + panelX);
                activity.cancelButtonWidth = buttonWidth;
                activity.cancelButtonY = buttonY;
                activity.cancelButtonHeight = buttonHeight;
                (activity.calButtonPaint = new Paint()).setColor(Color.argb(255, 255, 222, 80));
                activity.calButtonPaint.setTextSize(activity.dialogTextSize);
                Paint.Style style = Paint.Style.FILL_AND_STROKE;
                activity.calButtonPaint.setStyle(style);
                // button captions are centred inside their buttons
                float setHalfWidth = activity.calButtonPaint.measureText("Set CAL") * 0.5F;
                float setButtonX = activity.setButtonX;
                // The caption starts at the button centre minus half its measured width. Example:
                // a button at 100 with width 300 and a caption 120 wide gives 100 + 150 − 60 =
                // 190.
                activity.setTextX = activity.setButtonWidth * 0.5F + setButtonX - setHalfWidth;
                float clearHalfWidth = activity.calButtonPaint.measureText("Clear CAL") * 0.5F;
                float clearButtonX = activity.clearButtonX;
                activity.clearTextX = activity.clearButtonWidth * 0.5F + clearButtonX - clearHalfWidth;
                float cancelHalfWidth = activity.calButtonPaint.measureText("Cancel") * 0.5F;
                float cancelButtonX = activity.cancelButtonX;
                activity.cancelTextX = activity.cancelButtonWidth * 0.5F + cancelButtonX - cancelHalfWidth;
                // The calibration table has columns at the dialog's left edge and at 35 % and 65 %
                // of the panel width, and it ends at the dialog's right edge.
                float firstColumn = activity.calColumn1X = activity.dialogLeft;
                float columnsLeft = activity.panelX;
                float columnsWidth = activity.panelWidth;
                activity.calColumn2X = (int) (0.35F * columnsWidth + columnsLeft);
                activity.calColumn3X = (int) (columnsWidth * 0.65F + columnsLeft);
                activity.calRightX = firstColumn + activity.dialogWidth;
                float dialogTop = activity.dialogTop;
                activity.calRow1Y = dialogTop;
                float dialogHeight = activity.dialogHeight;
                // The table rows start at 0 %, 19 %, 46 % and 73 % of the dialog height, and every
                // text size below is a fraction of that height.
                activity.calRow2Y = (int) (0.19F * dialogHeight + dialogTop);
                activity.calRow3Y = (int) (0.46F * dialogHeight + dialogTop);
                activity.calRow4Y = (int) (0.73F * dialogHeight + dialogTop);
                activity.calBottomY = dialogTop + dialogHeight;
                activity.calTitleTextSize = 0.11F * dialogHeight;
                activity.calSmallTextSize = 0.08F * dialogHeight;
                float tenthHeight = 0.1F * dialogHeight;
                activity.calValueTextSize = tenthHeight;
                activity.calLabelTextSize = tenthHeight;
                activity.calRedTextSize = dialogHeight * 0.09F;
                activity.calBlueTextSize = tenthHeight;
                activity.calResultTextSize = tenthHeight;
                // Marks the end of the layout step and the start of paint creation.
                activity.loadStep++;
                (activity.cyanTextPaint = new Paint()).setColor(Color.rgb(25, 250, 225));
                activity.cyanTextPaint.setStyle(style);
                activity.cyanTextPaint.setTextSize(activity.smallTextSize);
                (activity.greenTextPaint = new Paint()).setColor(Color.rgb(55, 225, 125));
                activity.greenTextPaint.setStyle(style);
                activity.greenTextPaint.setTextSize(activity.tinyTextSize);
                (activity.skyTextPaint = new Paint()).setColor(Color.rgb(25, 200, 255));
                activity.skyTextPaint.setStyle(style);
                activity.skyTextPaint.setTextSize(activity.tinyTextSize);
                (activity.greyTextPaint = new Paint()).setColor(Color.rgb(140, 170, 140));
                activity.greyTextPaint.setStyle(style);
                activity.greyTextPaint.setTextSize(activity.tinyTextSize);
                (activity.skyStrokePaint = new Paint()).setColor(Color.rgb(25, 200, 255));
                Paint.Style stroke = Paint.Style.STROKE;
                activity.skyStrokePaint.setStyle(stroke);
                activity.skyStrokePaint.setStrokeWidth(3.0F);
                (activity.whiteStrokePaint = new Paint()).setColor(Color.rgb(255, 255, 255));
                activity.whiteStrokePaint.setStyle(stroke);
                activity.whiteStrokePaint.setStrokeWidth(2.0F);
                (activity.creamPaint = new Paint()).setColor(Color.rgb(255, 255, 225));
                (activity.darkLinePaint = PaintFactory.styledCopy(activity.creamPaint, style)).setColor(Color.argb(255, 50, 50, 50));
                // The line width scales with density and is rounded up. Example: 480 gives 480 × 3
                // / 160 = 9.
                activity.darkLinePaint.setStrokeWidth((int) Math.ceil(activity.screenDensity * 3.0F / 160.0F));
                (activity.blackLinePaint = new Paint()).setColor(Color.argb(255, 0, 0, 0));
                activity.blackLinePaint.setStrokeWidth((int) Math.ceil(activity.screenDensity * 2.0F / 160.0F));
                (activity.labelPaint = new Paint()).setColor(Color.argb(255, 0, 20, 0));
                activity.labelPaint.setTextSize((int) activity.labelTextSize);
                (activity.narrowLabelPaint = new Paint()).setColor(Color.argb(255, 0, 20, 0));
                activity.narrowLabelPaint.setTextSize((int) activity.labelTextSize * 0.9F);
                // This label is drawn at 90 % of the label size and squeezed to 80 % width, to fit
                // text into narrower spaces.
                activity.narrowLabelPaint.setTextScaleX(0.8F);
                (activity.blackPaint = new Paint()).setColor(Color.argb(255, 0, 0, 0));
                activity.blackPaint.setStrokeWidth(1.0F);
                (activity.greyPaint = PaintFactory.styledCopy(activity.blackPaint, style)).setColor(Color.rgb(140, 140, 140));
                activity.greyPaint.setStrokeWidth(1.0F);
                (activity.translucentGreyPaint = PaintFactory.styledCopy(activity.greyPaint, stroke)).setColor(Color.argb(120, 120, 140, 120));
                activity.translucentGreyPaint.setStrokeWidth(3.0F);
                (activity.blackStrokePaint = PaintFactory.styledCopy(activity.translucentGreyPaint, stroke)).setColor(Color.rgb(0, 0, 0));
                activity.blackStrokePaint.setStrokeWidth(1.0F);
                (activity.tealStrokePaint = PaintFactory.styledCopy(activity.blackStrokePaint, stroke)).setColor(Color.rgb(0, 250, 200));
                activity.tealStrokePaint.setStrokeWidth(1.0F);
                (activity.translucentBluePaint = PaintFactory.styledCopy(activity.tealStrokePaint, stroke)).setColor(Color.argb(120, 120, 140, 200));
                activity.translucentBluePaint.setStrokeWidth(1.0F);
                (activity.bluePaint = PaintFactory.styledCopy(activity.translucentBluePaint, stroke)).setColor(Color.rgb(120, 140, 200));
                activity.bluePaint.setStrokeWidth(1.0F);
                (activity.graphTextPaint = PaintFactory.styledCopy(activity.bluePaint, stroke)).setColor(Color.rgb(120, 145, 175));
                activity.graphTextPaint.setStyle(style);
                activity.graphTextPaint.setTextSize(activity.graphTextSize);
                (activity.histTextPaint = new Paint()).setColor(Color.rgb(120, 145, 175));
                activity.histTextPaint.setStyle(style);
                activity.histTextPaint.setTextSize(activity.histTextSize);
                (activity.graphValuePaint = new Paint()).setColor(Color.rgb(0, 210, 170));
                activity.graphValuePaint.setStyle(style);
                activity.graphValuePaint.setTextSize(activity.graphTextSize);
                (activity.histValuePaint = new Paint()).setColor(Color.rgb(0, 210, 170));
                activity.histValuePaint.setStyle(style);
                activity.histValuePaint.setTextSize(activity.histTextSize);
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.reset();
                // Axis 1 of ColorMatrix.setRotate is green, so hues rotate 90 degrees around the
                // green axis. tintPaint then draws at alpha 100 of 255.
                colorMatrix.setRotate(1, 90.0F);
                ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
                (activity.tintPaint = new Paint()).setColorFilter(colorMatrixColorFilter);
                activity.tintPaint.setAlpha(100);
                (activity.menuTextPaint = new Paint()).setColor(Color.argb(255, 222, 222, 222));
                activity.menuTextPaint.setTextSize(activity.menuTextSize);
                (activity.menuHighlightPaint = PaintFactory.styledCopy(activity.menuTextPaint, style)).setColor(Color.argb(255, 100, 200, 255));
                // Adds a grey shadow with a 2 px blur radius, offset 1 px right and 2 px down,
                // behind the highlighted menu text.
                activity.menuHighlightPaint.setShadowLayer(2.0F, 1.0F, 2.0F, Color.rgb(50, 50, 50));
                activity.menuHighlightPaint.setTextSize(activity.menuTextSize);
                (activity.menuBackgroundPaint = PaintFactory.styledCopy(activity.menuHighlightPaint, style)).setColor(Color.argb(215, 81, 134, 187));
                (activity.menuSmallTextPaint = PaintFactory.styledCopy(activity.menuBackgroundPaint, style)).setColor(Color.argb(255, 222, 222, 222));
                // The small menu text is three quarters of the normal menu text size.
                activity.menuSmallTextPaint.setTextSize(activity.menuTextSize * 0.75F);
                (activity.menuSmallHighlightPaint = PaintFactory.styledCopy(activity.menuSmallTextPaint, style)).setColor(Color.argb(255, 100, 200, 255));
                activity.menuSmallHighlightPaint.setTextSize(activity.menuTextSize * 0.75F);
                (activity.menuBorderPaint = PaintFactory.styledCopy(activity.menuSmallHighlightPaint, style)).setColor(Color.argb(255, 120, 120, 200));
                activity.menuBorderPaint.setStrokeWidth(1.0F);
                (activity.smallLabelPaint = PaintFactory.styledCopy(activity.menuBorderPaint, stroke)).setColor(Color.argb(255, 180, 180, 180));
                activity.smallLabelPaint.setTextSize(activity.smallLabelSize);
                (activity.dialogBackgroundPaint = PaintFactory.styledCopy(activity.smallLabelPaint, style)).setColor(Color.argb(215, 81, 81, 81));
                (activity.dialogButtonPaint = PaintFactory.styledCopy(activity.dialogBackgroundPaint, style)).setColor(Color.argb(215, 150, 131, 81));
                (activity.calButtonPaint = PaintFactory.styledCopy(activity.dialogButtonPaint, style)).setColor(Color.argb(255, 255, 222, 80));
                activity.calButtonPaint.setTextSize(activity.dialogTextSize);
                (activity.dialogTextPaint = PaintFactory.styledCopy(activity.calButtonPaint, style)).setColor(Color.argb(255, 255, 255, 255));
                activity.dialogTextPaint.setTextSize(activity.dialogTextSize);
                (activity.dialogDisabledPaint = PaintFactory.styledCopy(activity.dialogTextPaint, style)).setColor(Color.argb(255, 112, 112, 112));
                activity.dialogDisabledPaint.setTextSize(activity.dialogTextSize);
                (activity.dialogShadowPaint = PaintFactory.styledCopy(activity.dialogDisabledPaint, style)).setColor(Color.argb(150, 100, 100, 100));
                activity.dialogShadowPaint.setStrokeWidth(3.0F);
                (activity.dialogLinePaint = PaintFactory.styledCopy(activity.dialogShadowPaint, stroke)).setColor(Color.argb(255, 100, 100, 100));
                activity.dialogLinePaint.setStrokeWidth(1.0F);
                (activity.calTitlePaint = PaintFactory.styledCopy(activity.dialogLinePaint, stroke)).setColor(Color.rgb(150, 150, 150));
                activity.calTitlePaint.setTextSize(activity.calTitleTextSize);
                (activity.calTitleHighlightPaint = PaintFactory.styledCopy(activity.calTitlePaint, style)).setColor(Color.rgb(222, 180, 120));
                activity.calTitleHighlightPaint.setTextSize(activity.calTitleTextSize);
                (activity.calSmallPaint = PaintFactory.styledCopy(activity.calTitleHighlightPaint, style)).setColor(Color.rgb(150, 150, 150));
                activity.calSmallPaint.setTextSize(activity.calSmallTextSize);
                (activity.calSmallHighlightPaint = PaintFactory.styledCopy(activity.calSmallPaint, style)).setColor(Color.rgb(222, 180, 120));
                activity.calSmallHighlightPaint.setTextSize(activity.calSmallTextSize);
                (activity.calValuePaint = PaintFactory.styledCopy(activity.calSmallHighlightPaint, style)).setColor(Color.rgb(212, 212, 212));
                activity.calValuePaint.setTextSize(activity.calValueTextSize);
                (activity.calLabelPaint = PaintFactory.styledCopy(activity.calValuePaint, style)).setColor(Color.rgb(150, 150, 150));
                activity.calLabelPaint.setTextSize(activity.calLabelTextSize);
                (activity.calLabelHighlightPaint = PaintFactory.styledCopy(activity.calLabelPaint, style)).setColor(Color.rgb(222, 200, 40));
                activity.calLabelHighlightPaint.setTextSize(activity.calLabelTextSize);
                (activity.calRedLinePaint = PaintFactory.styledCopy(activity.calLabelHighlightPaint, style)).setColor(Color.argb(255, 240, 100, 105));
                activity.calRedLinePaint.setStrokeWidth(3.0F);
                (activity.calBlueLinePaint = PaintFactory.styledCopy(activity.calRedLinePaint, style)).setColor(Color.argb(255, 0, 150, 255));
                activity.calBlueLinePaint.setStrokeWidth(3.0F);
                (activity.calRedTextPaint = PaintFactory.styledCopy(activity.calBlueLinePaint, style)).setColor(Color.argb(255, 240, 100, 105));
                activity.calRedTextPaint.setTextSize(activity.calRedTextSize);
                (activity.calBlueTextPaint = PaintFactory.styledCopy(activity.calRedTextPaint, style)).setColor(Color.argb(255, 0, 150, 255));
                activity.calBlueTextPaint.setTextSize(activity.calBlueTextSize);
                (activity.calResultPaint = PaintFactory.styledCopy(activity.calBlueTextPaint, style)).setColor(Color.rgb(182, 222, 202));
                activity.calResultPaint.setTextSize(activity.calResultTextSize);
                activity.calResultPaint.setStyle(style);
                // Marks the end of paint creation and the start of bitmap loading.
                activity.loadStep++;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inScaled off, each resource is decoded at its stored pixel size, and
                // createScaledBitmap then resizes it to the layout's own size with filtering.
                options.inScaled = false;
                options.inSampleSize = 1;
                options.inTargetDensity = DisplayMetrics.DENSITY_XHIGH;
                // The background is stretched to exactly the content area, so it lines up with the
                // fraction-based layout.
                activity.backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165305,
                        options), (int) activity.contentWidth, (int) activity.contentHeight, true);
                activity.loadStep++;
                // The spinner image is sized to spinnerSize wide by barHeight tall.
                activity.spinnerBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165407,
                        options), (int) activity.spinnerSize, (int) activity.barHeight, true);
                activity.loadStep++;
                // Every button image below is scaled to the same iconWidth × iconHeight. loadStep
                // advances after each decode, so progress moves once per bitmap.
                activity.buttonBitmap1 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165316,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165318,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap3 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165426,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165428,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165346,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap6 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165347,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap7 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165423,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap8 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165425,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap9 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165429,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap10 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165430,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap11 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165421,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap12 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165422,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap13 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165324,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap14 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165325,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap15 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165314,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap16 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165315,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap17 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165427,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap18 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165424,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                activity.buttonBitmap19 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131165317,
                        options), (int) activity.iconWidth, (int) activity.iconHeight, true);
                activity.loadStep++;
                // Set only after every field in this branch has been written, so code that waits
                // for isReady sees a complete layout.
                activity.isReady = Boolean.TRUE;
                return;
            }
        }
    }

    /**
     * Handles one analysis frame each time the handler delivers this task. It fills
     * sampleRing-based spectra, levels, statistics and the output ring, then schedules itself
     * again, with the delay set by how long the frame took.
     */
    private final void processAudio() {
        // The start-up block runs while the reader is not yet running. If audioRecord is null, it
        // is skipped and the frame goes on with whatever sampleRing already holds.
        if (!activity.audioRunning) {
            AudioRecord audioRecord = activity.audioRecord;
            if (audioRecord != null) {
                // Until the recorder is initialized, the check is retried every 250 ms.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    activity.handler.postDelayed(this, 250L);
                    return;
                }
                try {
                    // If this throws, the retry comment below applies and audioRunning stays
                    // false.
                    activity.audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    // If startRecording fails, the start is tried again in 250 ms.
                    activity.handler.postDelayed(this, 250L);
                    return;
                }
                // Set before the reader thread starts, because the reader loop exits as soon as it
                // sees false.
                activity.audioRunning = true;
                // The reader is a second instance of this class with kind 0, sharing the same
                // activity.
                activity.audioThread = new Thread(new MeterTask(activity, 0));
                // The top priority keeps the reader draining the recorder ahead of the other
                // threads.
                activity.audioThread.setPriority(Thread.MAX_PRIORITY);
                activity.audioThread.start();
                // Starting time for the 1200 ms warm-up that decides when statistics begin.
                activity.startMillis = System.currentTimeMillis();
            }
        }

        // Marks the start of this frame's work, so the next delay can subtract the time spent.
        long frameStart = System.currentTimeMillis();
        activity.frameMillis = System.currentTimeMillis();

        // copy the ring buffer into the FFT input, oldest sample first
        int readIndex = activity.sampleIndex + 1;
        for (int i = 0; i < activity.fftSize; i++) {
            int bufferEnd = activity.fftSize;
            if (readIndex > bufferEnd) {
                // Subtracting fftSize + 1 wraps past the last slot. Example: fftSize 8 turns index
                // 9 into 0.
                readIndex -= bufferEnd + 1;
            }
            activity.realPart[i] = activity.sampleRing[readIndex];
            // The input is real, so every imaginary part starts at zero.
            activity.imagPart[i] = 0.0;
            readIndex++;
        }

        if (activity.windowMode != 0) {
            // Polls every millisecond until the window coefficients are ready. An interrupt is
            // swallowed and the wait goes on.
            while (!activity.windowReady) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }
            }

            // The window is symmetric, so only the first half of the coefficients is used.
            // Coefficient i scales both i and its mirror fftSize − 1 − i. Example: for size 8, i =
            // 0 scales 0 and 7, and i = 3 scales 3 and 4.
            for (int i = 0; i < activity.fftSize / 2; i++) {
                double[] realPart = activity.realPart;
                double coefficient = activity.windowCoefficients[i];
                realPart[i] = realPart[i] * coefficient;
                realPart[activity.fftSize - 1 - i] *= coefficient;
            }
        }

        int fftSize = activity.fftSize;
        int bits;
        if (fftSize == 16384) {
            // 16384 = 2^14, so 14 is both the number of index bits to reverse and the number of
            // butterfly stages.
            bits = 14;
        } else {
            bits = 2;
        }

        double[] fftRe = activity.realPart;
        double[] fftIm = activity.imagPart;

        // bit-reversal permutation
        for (int i = 0; i < fftSize; i++) {
            int value = i;
            int reversed = 0;
            for (int bit = 0; bit < bits; bit++) {
                reversed = reversed << 1 | value & 1;
                value >>>= 1;
            }

            // Swapping only when the reversed index is larger moves each pair once. Indices that
            // reverse to themselves stay put.
            if (reversed > i) {
                double re = fftRe[reversed];
                fftRe[reversed] = fftRe[i];
                fftRe[i] = re;
                double im = fftIm[reversed];
                fftIm[reversed] = fftIm[i];
                fftIm[i] = im;
            }
        }

        // radix-2 butterflies with the twiddle factor advanced by recurrence
        int half = 1;
        int span = 2;
        for (int stage = 0; stage < bits; stage++) {
            double cos = 1.0;
            // The twiddle angle advances by π / half per step. cosStep is cos θ − 1, written as −2
            // sin²(θ/2), which keeps precision when θ is small. sinStep is sin θ.
            double angle = Math.PI / half;
            double sinHalf = Math.sin(0.5 * angle);
            double cosStep = -2.0 * sinHalf * sinHalf;
            double sinStep = Math.sin(angle);
            double sin = 0.0;
            for (int k = 0; k < half; k++) {
                for (int top = k; top < fftSize; top += span) {
                    int bottom = top + half;
                    double bottomRe = fftRe[bottom];
                    double bottomIm = fftIm[bottom];
                    // Multiplies the lower value by cos − i·sin, a twiddle with a negative
                    // exponent as in a forward transform.
                    double productRe = bottomIm * sin + bottomRe * cos;
                    double productIm = bottomIm * cos - bottomRe * sin;
                    // The lower slot is written first, from the old upper value. The upper slot is
                    // then updated in place: top − product goes below and top + product goes
                    // above.
                    fftRe[bottom] = fftRe[top] - productRe;
                    fftIm[bottom] = fftIm[top] - productIm;
                    fftRe[top] += productRe;
                    fftIm[top] += productIm;
                }
                // The angle-addition rule gives cos(φ + θ) = cos φ + cos φ·cosStep − sin
                // φ·sinStep. The old cos is saved so the sine update still uses it.
                double nextCos = cos * cosStep - sin * sinStep + cos;
                sin = cos * sinStep + sin * cosStep + sin;
                cos = nextCos;
            }
            half <<= 1;
            span <<= 1;
        }

        float[] magnitudes = activity.binMagnitudes;
        // Only the first binCount bins are turned into magnitudes, using sqrt(re² + im²). The
        // index range of every later band lookup has to stay within binCount.
        for (int i = 0; i < activity.binCount; i++) {
            double re = fftRe[i];
            double im = fftIm[i];
            double magnitude = Math.sqrt(im * im + re * re);
            int weightMode = activity.weightMode;
            // weightMode 0 scales each bin by its A-weighting gain and mode 1 by its C-weighting
            // gain. Any other mode leaves the magnitudes unweighted.
            if (weightMode == 0) {
                magnitude *= activity.weightsA[i];
            } else if (weightMode == 1) {
                magnitude *= activity.weightsC[i];
            }
            magnitudes[i] = (float) magnitude;
        }

        // average the spectrum over each band, weighting the partial edge bins
        float[] bandEdges = activity.bandEdges;
        float[] bandLevels = activity.bandLevels;
        // Only 29 bands are averaged here. Band index 29 is handled separately below because its
        // top edge can lie past 22 kHz.
        for (int band = 0; band < 29; band++) {
            double binWidth = activity.binWidth;
            // Dividing by binWidth turns each frequency edge into a fractional bin index.
            float low = (float) (bandEdges[band] / binWidth);
            float high = (float) (bandEdges[band + 1] / binWidth);
            int lowBin = Math.round(low);
            int highBin = Math.round(high);
            // Both edges are expressed in bin units, where bin b spans b − 0.5 to b + 0.5. Each
            // fraction is the share of the rounded bin that lies inside the band. Example: low =
            // 10.2 gives lowBin 10 and lowFraction 0.3. high = 20.4 gives highBin 20 and
            // highFraction 0.9. The result divides by the total weight, so it is a weighted mean.
            float lowFraction = lowBin + 0.5F - low;
            float sum = magnitudes[lowBin] * lowFraction;
            float weight = lowFraction;
            // Bins strictly between the two edge bins each count with full weight 1.
            for (int bin = lowBin + 1; bin < highBin; bin++) {
                sum += magnitudes[bin];
                weight += 1.0F;
            }
            float highFraction = high - (highBin - 0.5F);
            // When both edges round to the same bin, that bin appears twice with its two fractions
            // and the mean equals its own magnitude. Example: low 10.2, high 10.4 gives (m·0.3 +
            // m·0.9) / 1.2 = m.
            bandLevels[band] = (magnitudes[highBin] * highFraction + sum) / (weight + highFraction);
        }

        // the last band is cut off at 22 kHz and scaled up to its full width
        double binWidth = activity.binWidth;
        float low = (float) (bandEdges[29] / binWidth);
        float high = (float) (bandEdges[30] / binWidth);
        // The 22000 Hz limit in bin units replaces the band's upper edge for the averaging.
        float limit = (float) (22000.0 / binWidth);
        int lowBin = Math.round(low);
        int limitBin = Math.round(limit);
        float lowFraction = lowBin + 0.5F - low;
        float sum = magnitudes[lowBin] * lowFraction;
        float weight = lowFraction;
        for (int bin = lowBin + 1; bin < limitBin; bin++) {
            sum += magnitudes[bin];
            weight += 1.0F;
        }
        float highFraction = limit - (limitBin - 0.5F);
        // The mean over the part below the limit is multiplied by the full band width over the
        // measured width. Example: low 100, high 150 and limit 120 in bin units give a factor of
        // 50 / 20 = 2.5.
        bandLevels[29] = (high - low) / (limit - low) * (magnitudes[limitBin] * highFraction + sum) / (weight + highFraction);

        // The history is indexed [band][slot], with 30 bands and 11 slots. While historyInit is
        // set, every slot is overwritten with the current levels, so averages do not mix in zeros.
        float[][] powerHistory = activity.powerHistory;
        if (activity.historyInit) {
            for (int slot = 0; slot < 11; slot++) {
                for (int band = 0; band < 30; band++) {
                    powerHistory[band][slot] = bandLevels[band];
                }
            }
        }

        long[] historyTimes = activity.historyTimes;
        // Each slot keeps the time its levels were taken, so averaging can weigh slots by age and
        // not by position.
        historyTimes[activity.historyIndex] = activity.frameMillis;
        for (int band = 0; band < 30; band++) {
            powerHistory[band][activity.historyIndex] = bandLevels[band];
        }
        // The write position wraps after 11 slots, so the oldest frame is replaced next.
        if (++activity.historyIndex >= 11) {
            activity.historyIndex = 0;
        }

        // Mode 1 replaces each band level with a weighted mean of the history.
        if (activity.averagingMode == 1) {
            for (int band = 0; band < 30; band++) {
                bandLevels[band] = 0.0F;
            }

            // linearly decaying weights over the averaging window
            float totalWeight = 0.0F;
            // A slot's weight falls linearly from 1 at age 0 to 0 at averageWindowMs, and older
            // slots are skipped. Example: with a 1000 ms window, ages 0, 250, 600 and 1200 give
            // weights 1, 0.75 and 0.4, the last is dropped, and the total is 2.15. The slot just
            // written has age 0, so with a positive window the total is at least 1.
            for (int slot = 0; slot < 11; slot++) {
                float age = activity.frameMillis - historyTimes[slot];
                float averageWindow = activity.averageWindowMs;
                if (age < averageWindow) {
                    float slotWeight = 1.0F - age / averageWindow;
                    for (int band = 0; band < 30; band++) {
                        bandLevels[band] = powerHistory[band][slot] * slotWeight + bandLevels[band];
                    }
                    totalWeight += slotWeight;
                }
            }

            for (int band = 0; band < 30; band++) {
                bandLevels[band] /= totalWeight;
            }
        }

        // While holding, the dB values, statistics, calibration and output ring stay frozen, but
        // the band levels and history above keep updating.
        if (!activity.holding) {
            float[] bandDb = activity.bandDb;
            for (int band = 0; band < 30; band++) {
                float level = bandLevels[band];
                float dbOffset = activity.dbOffset;
                if (level > 0.0F) {
                    // Converts amplitude to dB as 20·log10 minus dbOffset. Example: level 1000
                    // gives 60 − dbOffset. A level of zero or below takes the other branch, giving
                    // 0 − dbOffset and avoiding log10 of a non-positive value.
                    bandDb[band] = (float) (Math.log10(level) * 20.0) - dbOffset;
                } else {
                    bandDb[band] = (float) (Math.log10(1.0) * 20.0) - dbOffset;
                }

                int weightMode = activity.weightMode;
                // A fixed dB amount is added for weighting modes 0 and 1: 2.0 and 0.06. Any other
                // mode adds nothing.
                if (weightMode == 0) {
                    bandDb[band] += 2.0F;
                }

                if (weightMode == 1) {
                    bandDb[band] += 0.06;
                }
            }

            float[] octaveDb = activity.octaveDb;
            for (int octave = 0; octave < 10; octave++) {
                // Each octave is the plain mean of three consecutive band dB values. Example: 60,
                // 63 and 66 give 63.
                int first = octave * 3;
                octaveDb[octave] = (bandDb[first] + bandDb[first + 1] + bandDb[first + 2]) / 3.0F;
            }

            float powerSum = 0.0F;
            // The octaves are summed as powers, 10^(dB/10), and converted back with 10·log10.
            // Example: two octaves at 60 dB give 2·10^6, about 63.01 dB, before sumOffset is taken
            // off.
            for (int octave = 0; octave < 10; octave++) {
                powerSum += Math.pow(10.0, octaveDb[octave] * 0.1F);
            }

            float level = (float) (Math.log10(powerSum) * 10.0) - activity.sumOffset;
            activity.currentDb = level;
            // While the calibration dialog is open, currentDb stays uncalibrated, so the measured
            // averages are raw readings. After menuDelay seconds, the statistics and timers reset
            // once, and menuFlag stops the reset from repeating.
            if (activity.calDialogOpen) {
                if (!activity.menuFlag && System.currentTimeMillis() - activity.menuStartMillis > activity.menuDelay * 1000.0F) {
                    activity.menuOpenMillis = System.currentTimeMillis();
                    activity.menuFlag = true;
                    activity.timerStart = activity.resetTime = System.currentTimeMillis();
                    activity.timerElapsed = 0L;
                    activity.levelSum = 0.0F;
                    activity.levelSumAlt = 0.0F;
                    activity.sampleCount = 0;
                }
            } else {
                // Outside the dialog, the reading passes through the quadratic curve calX2·L² +
                // calX·L + cal. Example: calX 1, calX2 0 and cal 3 turn 70 into 73.
                float squared = activity.calX2Coeff * level * level;
                activity.currentDb = activity.calXCoeff * level + squared + activity.calCoeff;
            }

            // Statistics begin only once 1200 ms have passed since recording started. The first
            // frame after that stamps resetTime and clears firstFrame for good.
            if (activity.firstFrame && System.currentTimeMillis() - activity.startMillis > 1200L) {
                activity.resetTime = System.currentTimeMillis();
                activity.firstFrame = false;
            }

            if (!activity.firstFrame) {
                float current = activity.currentDb;
                // The mean is the running sum over the frame count. The Alt sum takes the same
                // value but lives in its own field. maxDb and minDb only ever widen here.
                float levelSum = activity.levelSum = activity.levelSum + current;
                float count = ++activity.sampleCount;
                activity.averageDb = levelSum / count;
                activity.averageDbAlt = (activity.levelSumAlt += current) / count;
                if (current > activity.maxDb) {
                    activity.maxDb = current;
                }

                if (current < activity.minDb) {
                    activity.minDb = current;
                }
            }

            // After measureDuration seconds of measuring, the mean goes into the point chosen by
            // calPointIndex. calPointsMeasured rises to that point but never falls; for example,
            // it stays 3 after remeasuring point 1. Closing the dialog restores calibrated
            // readings from the next frame.
            if (activity.calDialogOpen && activity.menuFlag
                    && System.currentTimeMillis() - activity.menuOpenMillis > activity.measureDuration * 1000.0F) {
                int point = activity.calPointIndex;
                if (point == 1) {
                    activity.calMeasured1 = activity.averageDb;
                    if (activity.calPointsMeasured < 1) {
                        activity.calPointsMeasured = 1;
                    }
                }

                if (point == 2) {
                    activity.calMeasured2 = activity.averageDb;
                    if (activity.calPointsMeasured < 2) {
                        activity.calPointsMeasured = 2;
                    }
                }

                if (point == 3) {
                    activity.calMeasured3 = activity.averageDb;
                    if (activity.calPointsMeasured < 3) {
                        activity.calPointsMeasured = 3;
                    }
                }

                activity.calDialogOpen = false;
            }

            // The same quadratic curve is applied to every octave and band value for display, and
            // a running maximum is kept for each.
            float[] octaveCalLevels = activity.octaveCalLevels;
            for (int octave = 0; octave < 10; octave++) {
                float value = octaveDb[octave];
                octaveCalLevels[octave] = activity.calXCoeff * value + activity.calX2Coeff * value * value + activity.calCoeff;
            }

            float[] bandCalLevels = activity.bandCalLevels;
            for (int band = 0; band < 30; band++) {
                float value = bandDb[band];
                bandCalLevels[band] = activity.calXCoeff * value + activity.calX2Coeff * value * value + activity.calCoeff;
            }

            for (int octave = 0; octave < 10; octave++) {
                float value = octaveCalLevels[octave];
                float[] octaveMax = activity.octaveMax;
                if (value > octaveMax[octave]) {
                    octaveMax[octave] = value;
                }
            }

            for (int band = 0; band < 30; band++) {
                float value = bandCalLevels[band];
                float[] bandMax = activity.bandMax;
                if (value > bandMax[band]) {
                    bandMax[band] = value;
                }
            }

            if (!activity.firstFrame) {
                // Waits in 1 ms steps until outputLocked clears, then raises outputBusy for the
                // whole write, so the two flags keep the ring writes and any use of the ring
                // apart.
                while (activity.outputLocked) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }
                }

                activity.outputBusy = true;
                float[] outputBuffer = activity.outputBuffer;
                switch (activity.outputMode) {
                    case 0:
                    // Modes 0 and 1 append every frame's reading to a 200-slot ring. outputCount
                    // keeps counting past 200 while the index wraps to 0.
                    case 1: {
                        int index = activity.outputIndex;
                        outputBuffer[index] = activity.currentDb;
                        int next = activity.outputIndex = index + 1;
                        activity.outputCount++;
                        if (next >= 200) {
                            activity.outputIndex = 0;
                        }
                        break;
                    }
                    case 2: {
                        // Mode 2 writes one entry per outputAverageCount frames, holding their
                        // mean. Example: a count of 5 with readings 70, 72, 74, 76 and 78 stores
                        // 74. Other modes write nothing.
                        float accum = activity.outputAccum += activity.currentDb;
                        int subCount = ++activity.outputSubCount;
                        int averageCount = activity.outputAverageCount;
                        if (subCount >= averageCount) {
                            activity.outputSubCount = 0;
                            int index = activity.outputIndex;
                            outputBuffer[index] = accum / averageCount;
                            activity.outputAccum = 0;
                            int next = activity.outputIndex = index + 1;
                            activity.outputCount++;
                            if (next >= 200) {
                                activity.outputIndex = 0;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                activity.outputBusy = false;
            }
        }

        // Set at the end of every frame, including frames that ran while holding.
        activity.frameDone = true;
        int elapsed = (int) (System.currentTimeMillis() - frameStart);
        // The next frame waits for the rest of frameIntervalMs, clamped to 20–1000 ms. Example: an
        // interval of 100 and 35 ms spent gives 65, while 90 ms spent gives 10, which becomes 20.
        int sleepMs = activity.frameIntervalMs - elapsed;
        if (sleepMs < 20) {
            sleepMs = 20;
        }

        if (sleepMs > 1000) {
            sleepMs = 1000;
        }

        // Reposting this same task is what keeps the frame loop running. A frame in which the
        // recorder is not ready returns earlier through the 250 ms retry instead.
        activity.handler.postDelayed(this, sleepMs);
    }
}
