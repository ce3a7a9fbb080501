/*
 * Shows a vertical list of shared calendars, each drawn as a name line above an owner line, and
 * reports which one the user taps. Callers pass setFiles strings of the form slot,name,owner,
 * optionally ending in .shft; these are parsed into SharedCloudItem entries, and refreshList then
 * sizes the view to the widest text. Only items whose isShown() is true count toward the height
 * and are drawn and hit-tested. Row numbers therefore count shown items only, and findSlot maps a
 * row back to its list index. The current and compare selections, each set by slot and owner,
 * change the text colour of matching rows.
 */
package com.jaldalor.shiftcal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.SharedCloudItem;

import java.util.ArrayList;

public class CloudList extends View{
    String TAG = "CloudList";

    Context context;

    float margin = 5;

    float widthRequested = 0;
    String noSharedCalendarsFound = "";

    /**
     * True when the last list given to refreshList was non-empty; touches are ignored while it is
     * false.
     */
    boolean files = false;
    /**
     * current and compare hold the slot numbers of the highlighted items, starting at -1.
     */
    int current = -1;
    int compare = -1;
    int width;

    float minWidth;
    float halfHeight;

    float calendarNameFontSize = 25;
    float ownerNameFontSize = 20;

    /**
     * defaultList holds one placeholder entry. fileList falls back to it before any files are set
     * and whenever an empty list arrives.
     */
    ArrayList<String> fileList, defaultList = new ArrayList<String>();
    ArrayList<SharedCloudItem> sharedCloudList = new ArrayList<>();
    boolean itemShown = false;

    /**
     * Row index, counted over shown items only, that is under the finger between ACTION_DOWN and
     * ACTION_UP; -1 when nothing is pressed.
     */
    int pressed = -1;
    Paint textPaint = new Paint();
    Paint currentPaint = new Paint();
    Paint comparePaint = new Paint();

    String currentOwner = "";
    String compareOwner = "";

    Paint pressedPaint = new Paint();
    float eventHeight = 50;
    /**
     * Vertical offsets that centre text on a y position, one for the calendar-name size and one
     * for the owner size.
     */
    float fontOffset;
    float fontOffset2;

    public void setFilePickedListener(CloudFilePickedListener listener) {
        this.listener = listener;
    }

    public interface CloudFilePickedListener {
        void cloudFilePicked(int id, String owner, String item);
    }

    CloudFilePickedListener listener = null;

    public CloudList(Context context) {
        super(context);
        init(context);
    }

    public CloudList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CloudList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        noSharedCalendarsFound = context.getString(R.string.noShared);

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(25);

        currentPaint.setColor(Constants.currentTextSelectedColour);
        currentPaint.setAntiAlias(true);
        currentPaint.setTextAlign(Paint.Align.LEFT);
        currentPaint.setTextSize(25);

        comparePaint.setColor(Constants.compareTextSelectedColour);
        comparePaint.setAntiAlias(true);
        comparePaint.setTextAlign(Paint.Align.LEFT);
        comparePaint.setTextSize(25);

        pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pressedPaint.setColor(Color.argb(100, 255, 255, 255));

        // Row sizes scale from a 200 dp base width. At density 2, minWidth is 400, halfHeight
        // about 57.1, eventHeight about 85.7 and margin about 17.1, with the name font about 32.7
        // and the owner font about 22.9 pixels.
        minWidth = (int) (200 * context.getResources().getDisplayMetrics().density);
        halfHeight = minWidth / 7;
        eventHeight = halfHeight * 1.5f;
        margin = eventHeight / 5;
        calendarNameFontSize = halfHeight / 1.75f;
        ownerNameFontSize = halfHeight / 2.5f;

        textPaint.setTextSize(calendarNameFontSize);
        // Offsets are measured at the same two sizes used for drawing, which leaves textPaint at
        // the owner size afterwards.
        fontOffset = getFontOffset(textPaint);

        textPaint.setTextSize(ownerNameFontSize);
        fontOffset2 = getFontOffset(textPaint);

        defaultList.add("Waiting for sync...");

        fileList = defaultList;
        refreshList();
    }

    /**
     * Returns null for a negative or out-of-range slot, and for an entry reading (Empty) in any
     * letter case. The lookup uses the raw fileList strings, which are the placeholder list until
     * setFiles is called.
     */
    public String getSlotName (int slot) {
        if (slot < 0) {
            return null;
        }
        if (fileList.size() <= slot) {
            return null;
        }
        if (fileList.get(slot).equalsIgnoreCase("(Empty)")) {
            return null;
        }
        return fileList.get(slot);
    }

    private float getFontOffset (Paint paint) {
        // ascent is negative and larger in size than descent, so the half-sum is negative.
        // Subtracting it from a y position moves the baseline down and centres the glyphs on that
        // y.
        float fontSize = (paint.ascent() + paint.descent()) / 2;
        float yOffset = fontSize * 1f;
        return yOffset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from widthRequested, set in refreshList. Height is one eventHeight per shown
        // item, with at least one row so the empty-list message has room; three shown items at
        // eventHeight 85.7 give 257 pixels.
        int t = 0;
        for (int i = 0; i < sharedCloudList.size(); i++) {
            if (sharedCloudList.get(i).isShown()) {
                t++;
            }
        }
        if (t == 0) {
            t = 1;
        }
        float height = t * eventHeight;
        setMeasuredDimension((int) widthRequested, (int) height);
    }

    /**
     * Each string has any .shft text removed in the caller's own list and is then parsed by add.
     * Entries that fail to parse are left out of sharedCloudList but stay in fileList.
     */
    public void setFiles (ArrayList<String> strings) {
        sharedCloudList.clear();
        fileList = strings;
        for (int i = 0; i < fileList.size(); i++) {
            String string = fileList.get(i);
            if (string.endsWith(".shft")) {
                fileList.set(i, string.replace(".shft",""));
            }
            add(fileList.get(i));
        }
        refreshList();
    }

    private void add(String string) {
        // Needs at least three comma-separated fields, so shorter strings are skipped. A slot that
        // is not an integer drops the entry. Fields past the third are ignored, so a comma inside
        // the name shifts the owner field.
        String[] data = string.split(",");
        if (data.length >= 3) {
            int slot = 0;
            try {
                slot = Integer.parseInt(data[0]);
            } catch (NumberFormatException nfe) {
                return;
            }
            String calendarName = data[1];
            String calendarOwner = data[2];
            sharedCloudList.add(new SharedCloudItem(slot, calendarName, calendarOwner));
        }
    }

    private void refreshList () {
        // Starts from the width of the no-shared-calendars message, so the view is never narrower
        // than that text.
        widthRequested = 0;
        textPaint.setTextSize(calendarNameFontSize);
        float calendarNameTextWidth = textPaint.measureText(noSharedCalendarsFound);
        if (calendarNameTextWidth > widthRequested) {
            widthRequested = calendarNameTextWidth;
        }
        for (int i =0; i < sharedCloudList.size(); i++) {
            String calendarName = sharedCloudList.get(i).getName();
            // The owner is measured with two parenthesis characters added, the same glyphs as the
            // (owner) text drawn in onDraw.
            String calendarOwner = sharedCloudList.get(i).getOwner() + "()";

            if (calendarName != null) {
                textPaint.setTextSize(calendarNameFontSize);
                calendarNameTextWidth = textPaint.measureText(calendarName);
                if (calendarNameTextWidth > widthRequested) {
                    widthRequested = calendarNameTextWidth;
                }
            }

            if (calendarOwner != null) {
                textPaint.setTextSize(ownerNameFontSize);
                float calendarOwnerTextWidth = textPaint.measureText(calendarOwner);
                if (calendarOwnerTextWidth > widthRequested) {
                    widthRequested = calendarOwnerTextWidth;
                }
            }
        }

        // Adds the left and right margins around the widest text.
        widthRequested += 2 * margin;

        if (fileList.size() > 0) {
            files = true;
        }
        else {
            fileList = defaultList;
            files = false;
        }
        // Forces a new measure pass so onMeasure picks up the new width and row count.
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint tPaint = textPaint;
        float xTextOffset = margin;

        float st = 0, sr, sb;
        itemShown = false;
        int row = 0;

        for (int i = 0; i < sharedCloudList.size(); i++) {
            tPaint = textPaint;
            // The name is centred in the top halfHeight band of the row, and the owner in the band
            // from halfHeight down to eventHeight minus margin. Both are worked out for every
            // item, but st only advances on shown rows.
            float yTextOffset = (st + st + halfHeight) / 2 - fontOffset;
            float yTextOffset2 = (st + halfHeight + st + eventHeight - margin) / 2 - fontOffset2;
            if (sharedCloudList.get(i).isShown()) {
                // The current colour is checked after the compare colour, so an item matching both
                // is drawn in the current colour. Owners are compared ignoring case.
                if (sharedCloudList.get(i).getSlot() == compare && sharedCloudList.get(i).getOwner().equalsIgnoreCase(compareOwner)) {
                    tPaint = comparePaint;
                }
                if (sharedCloudList.get(i).getSlot() == current && sharedCloudList.get(i).getOwner().equalsIgnoreCase(currentOwner)) {
                    tPaint = currentPaint;
                }
                String name = sharedCloudList.get(i).getName();
                String owner = "(" + sharedCloudList.get(i).getOwner() + ")";
                // Setting the size on the chosen paint also changes the shared currentPaint or
                // comparePaint, which is why the size is set before each drawText.
                tPaint.setTextSize(calendarNameFontSize);
                canvas.drawText(name, xTextOffset, yTextOffset, tPaint);
                tPaint.setTextSize(ownerNameFontSize);
                canvas.drawText(owner, xTextOffset, yTextOffset2, tPaint);
                // The translucent highlight is drawn over the text and spans the full row width
                // recorded in onSizeChanged.
                if (row == pressed) {
                    sb = st + eventHeight;
                    sr = width;
                    canvas.drawRect(0, st, sr, sb, pressedPaint);
                }
                st += eventHeight;
                row++;
                itemShown = true;
            }
        }

        // When no item is shown, st is still 0, so the message is centred in a single eventHeight
        // row.
        if (!itemShown) {
            textPaint.setTextSize(calendarNameFontSize);
            float yTextOffset = (st + st + eventHeight) / 2 - fontOffset;
            canvas.drawText(noSharedCalendarsFound, xTextOffset, yTextOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if(!files) {
            return false;
        }
        if (!itemShown) {
            return false;
        }
        // Row under the finger, counted over shown items; at eventHeight 85.7, y = 200 gives row
        // 2.
        int choice = (int) (motionEvent.getY() / eventHeight);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning true on ACTION_DOWN keeps the following move and up events coming to this
            // view.
            pressed = choice;
            invalidate();
            return (true);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = -1;
            invalidate();
            return (false);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Sliding onto another row clears the press, so a later ACTION_UP picks nothing.
            if (choice != pressed) {
                pressed = -1;
                invalidate();
                return (false);
            }
            invalidate();
            return (true);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // A pick needs the up event on the same row that was pressed. The listener then gets
            // the item's slot, owner and name in that order, and performLongClick runs afterwards.
            if (pressed == choice) {
                if (listener != null) {
                    if (choice > -1) {
                        // Maps the row position to the shown item drawn at that row.
                        int slot = findSlot(choice);
                        int sharedId = sharedCloudList.get(slot).getSlot();
                        String shaerdName = sharedCloudList.get(slot).getName();
                        String sharedOwner = sharedCloudList.get(slot).getOwner();
                        listener.cloudFilePicked(sharedId, sharedOwner, shaerdName);
                        performLongClick();
                    }
                }

            }
            pressed = -1;
            invalidate();
        }
        return (false);
    }

    /**
     * Walks the list counting only shown items and returns the list index of the one at the given
     * row. A row past the last shown item returns 0, the first list entry.
     */
    private int findSlot(int position) {
        int scanPos = position;
        for (int i = 0; i < sharedCloudList.size(); i++) {
            if (sharedCloudList.get(i).isShown()) {
                if (scanPos == 0) {
                    return i;
                }
                scanPos--;
            }
        }
        return 0;
    }

    /**
     * Sets both highlighted items at once. An item matches when its slot equals the given slot and
     * its owner equals the given owner, ignoring case.
     */
    public void setDisable (int currentSlot, String currentOwner, int compareSlot, String compareOwner) {
        current = currentSlot;
        compare = compareSlot;
        this.currentOwner = currentOwner;
        this.compareOwner = compareOwner;
        invalidate();
    }

    public void setCurrent (int currentSlot, String currentOwner) {
        current = currentSlot;
        this.currentOwner = currentOwner;
        invalidate();
    }

    public void setCompare (int compareSlot, String compareOwner) {
        compare = compareSlot;
        this.compareOwner = compareOwner;
        invalidate();
    }

    /**
     * Sets the compare slot back to -1, its starting value, and leaves compareOwner as it was.
     */
    public void enableCompare () {
        compare = -1;
        invalidate();
    }
}
