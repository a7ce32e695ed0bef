/*
 * Runs a render thread on a SurfaceView that draws a square-cell grid scene. The scene holds tips
 * (cell-based sprites that step between cells), extra tips anchored to a tip, whole-grid surface
 * images, paths, text, colour fills and timer-only "regular" callbacks. Each object is stored by
 * name in a per-kind map and also listed in a layer-indexed draw list (drawParamKeys pointing into
 * drawParamValues). Each frame, doDraw walks that list, advances movement and animation timers,
 * decodes scaled bitmaps into the shared tipBitmaps cache, and collects finished items, which are
 * removed only after the pass. setColumnCount and setRowCount must be called before the first
 * frame and before adding range-pattern tips, because cell size and range expansion depend on
 * them. surfaceCreated starts the thread; end or surfaceDestroyed stops it, and the thread then
 * recycles all cached bitmaps.
 */
package com.sydalio.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements Runnable so the view itself is the body of the render thread, and
 * SurfaceHolder.Callback so surface creation and destruction start and stop that thread.
 */
public class RPGView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Ids made by RPGViewOwnResourceId count down from this value (first path gets it, the next
     * gets it minus 1). isOwnResourceId treats any id at or below it as a file-path id, so an
     * Android resource id passed to the image classes is decoded as a resource only if it is above
     * this value.
     */
    private final static int MAX_OWN_RESOURCE_ID = 2130706431;
    /**
     * Mode values form the first half of each drawParamValues pair and select the branch in
     * doDraw's switch; they also appear in the middle of every draw-params key.
     */
    private final int MODE_TIP = 0;
    private final int MODE_EXTRA_TIP = 1;
    private final int MODE_SURFACE = 2;
    private final int MODE_PATH = 3;
    private final int MODE_COLOR = 4;
    private final int MODE_TEXT = 5;
    private final int MODE_REGULAR = 6;
    /**
     * Direction values also index the tip crossings array (0 to 3) and key the per-direction frame
     * lists in RPGViewTipImage; DIRECTION_STAY makes getNextPoint return the same cell.
     */
    public static final int DIRECTION_UP = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_DOWN = 2;
    public static final int DIRECTION_LEFT = 3;
    public static final int DIRECTION_STAY = 4;
    /**
     * Acts as the run flag: run loops while it is non-null, and doDraw also refuses to draw when
     * it is null, so nulling it in end or surfaceDestroyed stops rendering.
     */
    private Thread thread;
    private SurfaceHolder holder;
    /**
     * Used as the minimum number of milliseconds between frames, not frames per second: with 24,
     * doDraw draws at most once every 24 ms.
     */
    private int frameRate = 24;
    private long lastDrawTime = 0;
    /**
     * canvasWidth, tipLength and canvasHeight stay 0 until the first drawn frame sets them, so the
     * coordinate helpers below only give usable values after that frame.
     */
    private int canvasWidth;
    private int canvasHeight;
    private float tipLength;
    /**
     * Makes the grid metrics be computed once, from the first locked canvas; later size changes of
     * the surface do not recompute them.
     */
    private boolean initialDrawFlag = true;
    private int columnCount;
    private int rowCount;
    /**
     * Cache of decoded and scaled bitmaps shared by tips, extra tips and surfaces, keyed by
     * getDrawBitmapKey (resource id, target size, scale); the same picture at two scales is cached
     * twice.
     */
    private HashMap<String, Bitmap> tipBitmaps = new HashMap<String, Bitmap>();
    private HashMap<String, RPGViewTip> tipHashMap = new HashMap<String, RPGViewTip>();
    private HashMap<String, RPGViewExtraTip> extraTipHashMap = new HashMap<String, RPGViewExtraTip>();
    private HashMap<String, RPGViewSurface> surfaceHashMap = new HashMap<String, RPGViewSurface>();
    private HashMap<String, RPGViewDrawPath> drawPathHashMap = new HashMap<String, RPGViewDrawPath>();
    private HashMap<String, RPGViewDrawText> drawTextHashMap = new HashMap<String, RPGViewDrawText>();
    private HashMap<String, RPGViewDrawColor> drawColorHashMap = new HashMap<String, RPGViewDrawColor>();
    /**
     * regularHashMap and regularCallbackHashMap share the same name keys; addRegular fills both
     * together and doDraw reads both for each regular entry.
     */
    private HashMap<String, RPGViewRegular> regularHashMap = new HashMap<String, RPGViewRegular>();
    private HashMap<String, RPGViewRegularCallback> regularCallbackHashMap = new HashMap<String, RPGViewRegularCallback>();
    /**
     * Maps "layer_mode_name" to (mode, name). doDraw skips a listed key that has no value here, so
     * dropping the value alone is enough to stop an item being drawn.
     */
    private HashMap<String, Pair<Integer, String>> drawParamValues = new HashMap<String, Pair<Integer, String>>();
    /**
     * Keyed by the "x,y" cell text; one callback per cell, so registering again for the same cell
     * replaces the earlier callback.
     */
    private HashMap<String, RPGViewTipCallback> tipArrivalCallbacks = new HashMap<String, RPGViewTipCallback>();
    /**
     * Layer number to ordered draw keys. SparseArray keeps keys sorted ascending, so lower layers
     * are drawn first and later drawings cover them; within a layer, order is order of
     * registration.
     */
    private SparseArray<ArrayList<String>> drawParamKeys = new SparseArray<ArrayList<String>>();
    /**
     * Arrivals found while positioning tips during a frame are queued here and fired after the
     * whole draw pass, still on the render thread and before the canvas is posted; the list is
     * cleared each frame.
     */
    ArrayList<Pair<String, RPGViewTip>> tipArrivalCallbackData = new ArrayList<Pair<String, RPGViewTip>>();
    /**
     * Cell occupancy used for facing checks, movement blocking and getTipsUsingPoint; a tip in
     * transit is listed at both its departure and arrival cell.
     */
    private RPGViewTipLocations locations = new RPGViewTipLocations();
    private Resources resources;
    private RPGViewOwnResourceId RORI = new RPGViewOwnResourceId();

    /**
     * Defaults to no drawing cache and a transparent, on-top surface.
     */
    public RPGView(Context context) {
        super(context, null);
        _construct(context, false, true);
    }

    public RPGView(Context context, boolean cacheFlag, boolean backgroundTransparent) {
        super(context, null);
        _construct(context, cacheFlag, backgroundTransparent);
    }

    /**
     * refresh runs before the holder is set up so that any cached bitmaps are recycled.
     * Registering the callback last means the render thread can only start, via surfaceCreated,
     * once construction is complete.
     */
    private void _construct(Context context, boolean cacheFlag, boolean backgroundTransparent) {
        setCacheEnabled(cacheFlag);
        refresh();
        resources = context.getResources();
        holder = getHolder();
        // Places the surface above the window and gives it a transparent pixel format; doDraw
        // still fills the grid area black each frame, so only the area outside canvasHeight shows
        // through.
        if(backgroundTransparent) {
            setZOrderOnTop(true);
            holder.setFormat(PixelFormat.TRANSPARENT);
        }
        holder.addCallback(this);
    }

    /**
     * Only takes input focus; the render thread is started separately by surfaceCreated.
     */
    public void start() {
        setFocusable(true);
        requestFocus();
    }

    /**
     * Stops the run loop after its current doDraw call; run then calls refresh.
     */
    public void end() {
        thread = null;
    }

    public void refresh() {
        destroyDrawingCache();
        clearBitmap();
    }

    /**
     * Recycles every cached bitmap before dropping the map, so any Bitmap reference still held
     * elsewhere becomes unusable. A new map is then built, and the next frame decodes everything
     * again through loadDrawBitmap.
     */
    public void clearBitmap() {
        if(tipBitmaps != null) {
            for(String key : tipBitmaps.keySet()) {
                tipBitmaps.get(key).recycle();
                tipBitmaps.put(key, null);
            }
            tipBitmaps.clear();
            tipBitmaps = new HashMap<String, Bitmap>();
        }
    }

    public void moveTipUp(String tipName) {
        moveTipDirection(tipName, DIRECTION_UP);
    }

    public void moveTipRight(String tipName) {
        moveTipDirection(tipName, DIRECTION_RIGHT);
    }

    public void moveTipDown(String tipName) {
        moveTipDirection(tipName, DIRECTION_DOWN);
    }

    public void moveTipLeft(String tipName) {
        moveTipDirection(tipName, DIRECTION_LEFT);
    }

    /**
     * Replaces the tip's move list with the one neighbour of its arrival cell; for arrival (2,3)
     * and DIRECTION_RIGHT that is (3,3). The step is taken at the next rollover in
     * getCurrentTipPointF and still passes the isMovableMatrix checks. The tip must exist, because
     * getTip returns null for an unknown name.
     */
    public void moveTipDirection(String tipName, int direction) {
        RPGViewTip tip = getTip(tipName);
        Point arrivalPoint = tip.arrivalPoint;
        Point nextPoint = getNextPoint(arrivalPoint, direction);

        // Set Moving point
        tip.addMovePoints(nextPoint);
        tip.currentDirection = direction;
    }

    /**
     * Looks one cell ahead of the departure cell in the facing direction, only while the tip is
     * standing still; a moving tip gets an empty list. The list returned for an occupied cell is
     * the one stored in locations, so changing it changes occupancy.
     */
    public ArrayList<String> getFacingTipNames(String tipName) {
        ArrayList<String> tipNames;
        RPGViewTip tip = getTip(tipName);

        if (!tip.isMoving()) {
            Point departurePoint = tip.departurePoint;
            Point nextPoint = getNextPoint(departurePoint, tip.imageDirection);
            tipNames = locations.getTipNames(nextPoint.x, nextPoint.y);
        } else {
            tipNames = new ArrayList<String>();
        }

        return tipNames;
    }

    public RPGViewTip getTip(String tipName) {
        return existsTip(tipName) ? tipHashMap.get(tipName) : null;
    }

    public boolean existsTip(String tipName) {
        return tipHashMap.containsKey(tipName);
    }

    public void setCacheEnabled(boolean flag) {
        setDrawingCacheEnabled(flag);
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    public void setRowCount(int count) {
        rowCount = count;
    }

    public void setFrameRate(int rate) {
        frameRate = rate;
    }

    /**
     * Expands the matrix pattern into cells. With one cell, the tip object and name are used as
     * given. With several, each cell gets a clone named name_x,y; for example "tree" with
     * "0,0|1,0" gives "tree_0,0" and "tree_1,0". Clones share the image, crossings array and move
     * list with the passed tip. Each entry is registered on the passed tip's layer with departure
     * equal to arrival, so it starts idle.
     */
    public void addTip(RPGViewTip tip) {
        ArrayList<Point> matrixPoints = getMatrixPointsFromPattern(tip.matrixPattern);
        Point matrixPoint;
        RPGViewTip setTip;
        String tipName = tip.name;
        String newTipName;
        int matrixPointsSize = matrixPoints.size();
        for (int i = 0; i < matrixPointsSize; i++) {
            matrixPoint = matrixPoints.get(i);

            if (matrixPointsSize == 1) {
                newTipName = tipName;
                setTip = tip;
            } else {
                newTipName = tipName + "_" + RPGViewTipLocations.getMatrixKey(matrixPoint.x, matrixPoint.y);
                setTip = tip.cloneTip(newTipName);
            }
            setTip.setDeparturePoint(matrixPoint);
            setTip.setArrivalPoint(matrixPoint);
            locations.addLocation(matrixPoint.x, matrixPoint.y, newTipName);
            tipHashMap.put(newTipName, setTip);

            setDrawParams(tip.layerNumber, MODE_TIP, newTipName);
        }
    }

    /**
     * Only sets the tip's clear flag. The tip, its cell entries and its cached images are removed
     * at the end of the next frame that reaches its draw key.
     */
    public void clearTip(String tipName) {
        RPGViewTip tip = getTip(tipName);
        if (tip != null) {
            tip.clear();
        }
    }

    public void addExtraTip(RPGViewExtraTip extraTip) {
        extraTipHashMap.put(extraTip.name, extraTip);
        setDrawParams(extraTip.layerNumber, MODE_EXTRA_TIP, extraTip.name);
    }

    public void clearExtraTip(String name) {
        RPGViewExtraTip extraImage = getExtraTip(name);
        if (extraImage != null) {
            extraImage.clear();
        }
    }

    /**
     * The old-scale bitmaps must be dropped before the scale changes, because the cache key
     * contains the scale; doing it afterwards would look for keys at the new scale and leave the
     * old bitmaps cached. Clones share the image object, so their scale changes too.
     */
    public void changeTipScale(String tipName, float newScale) {
        removeTipImageBitmap(tipName);
        RPGViewTip tip = getTip(tipName);
        RPGViewTipImage tipImage = tip.getTipImage();
        tipImage.setImageScale(newScale);
        tip.setTipImage(tipImage);
    }

    /**
     * Both old cell entries are removed and only the new cell is recorded. The flag keeps the next
     * step rollover from moving the tip on, so it stays on the new cell for that step.
     */
    public void changeTipPoint(String tipName, Point point) {
        RPGViewTip tip = getTip(tipName);

        tip.setLocationsFlag = false;
        locations.removeLocation(tip.departurePoint.x, tip.departurePoint.y, tipName);
        locations.removeLocation(tip.arrivalPoint.x, tip.arrivalPoint.y, tipName);
        tip.setDeparturePoint(point);
        tip.setArrivalPoint(point);
        locations.addLocation(point.x, point.y, tipName);
    }

    /**
     * Walks directions 0 to 3 and recycles the frames cached at the current tipLength and scale;
     * bitmaps cached under other sizes or scales are left in tipBitmaps.
     */
    private void removeTipImageBitmap(String tipName) {
        RPGViewTip tip = getTip(tipName);
        RPGViewTipImage tipImage = tip.getTipImage();

        for (int i = 0; i < 4; i++) {
            SparseIntArray resourceIds = tipImage.getTargetResourceIds(i);
            int idCount = resourceIds.size();
            for (int j = 0; j < idCount; j++) {
                String key = getDrawBitmapKey(resourceIds.get(resourceIds.keyAt(j)), new Pair<Float, Float>(tipLength, tipLength), tipImage.getImageScale());
                if (tipBitmaps.containsKey(key)) {
                    Bitmap bitmap = tipBitmaps.get(key);
                    bitmap.recycle();
                    tipBitmaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an unknown name. getExtraTipCurrentRectF and getSurfaceCurrentRectF also
     * give null until the item has been drawn once, since currentRectF is only set when a bitmap
     * is drawn.
     */
    public RPGViewExtraTip getExtraTip(String tipName) {
        return !extraTipHashMap.containsKey(tipName) ? null : extraTipHashMap.get(tipName);
    }

    public RectF getExtraTipCurrentRectF(String tipName) {
        RPGViewExtraTip extraTip = getExtraTip(tipName);
        return extraTip.getCurrentRectF();
    }

    /**
     * Registers the draw key before the map entry; both happen on the caller's thread while the
     * render thread may be reading these maps.
     */
    public void addSurface(RPGViewSurface surface) {
        setDrawParams(surface.layerNumber, MODE_SURFACE, surface.name);
        surfaceHashMap.put(surface.name, surface);
    }

    public void clearSurface(String name) {
        RPGViewSurface surface = getSurface(name);
        if (surface != null) {
            surface.clear();
        }
    }

    public RPGViewSurface getSurface(String name) {
        return !surfaceHashMap.containsKey(name) ? null : surfaceHashMap.get(name);
    }

    public RectF getSurfaceCurrentRectF(String name) {
        RPGViewSurface surface = getSurface(name);
        return (surface == null) ? null : surface.getCurrentRectF();
    }

    public void addDrawPath(RPGViewDrawPath drawPath) {
        drawPathHashMap.put(drawPath.name, drawPath);
        setDrawParams(drawPath.layerNumber, MODE_PATH, drawPath.name);
    }

    /**
     * Sets the flag checked by RPGViewDraw.isEnd, so the path ends, fires its callback once and is
     * removed at the end of the next frame that reaches it.
     */
    public void clearDrawPath(String name) {
        if (drawPathHashMap.containsKey(name)) {
            RPGViewDrawPath drawPath = drawPathHashMap.get(name);
            drawPath.setClearFlag();
        }
    }

    public void addDrawText(RPGViewDrawText drawText) {
        drawTextHashMap.put(drawText.name, drawText);
        setDrawParams(drawText.layerNumber, MODE_TEXT, drawText.name);
    }

    public void clearDrawText(String name) {
        if (drawTextHashMap.containsKey(name)) {
            RPGViewDrawText drawText = drawTextHashMap.get(name);
            drawText.setClearFlag();
        }
    }

    public void addDrawColor(RPGViewDrawColor drawColor) {
        drawColorHashMap.put(drawColor.name, drawColor);
        setDrawParams(drawColor.layerNumber, MODE_COLOR, drawColor.name);
    }

    public void clearDrawColor(String name) {
        if (drawColorHashMap.containsKey(name)) {
            RPGViewDrawColor drawColor = drawColorHashMap.get(name);
            drawColor.setClearFlag();
        }
    }

    /**
     * Uses layer -1 so the entry sorts before layers 0 and above and runs first each frame; it
     * draws nothing. doDraw never queues regulars for removal, so a cleared regular stays in the
     * draw lists and is passed over by its clearFlag check.
     */
    public void addRegular(RPGViewRegular regular, RPGViewRegularCallback callback) {
        String name = regular.name;
        regularHashMap.put(name, regular);
        regularCallbackHashMap.put(name, callback);
        setDrawParams(-1, MODE_REGULAR, name);
    }

    public void clearRegular(String name) {
        if (regularHashMap.containsKey(name)) {
            RPGViewRegular regular = regularHashMap.get(name);
            regular.setClearFlag();
        }
    }

    /**
     * The key uses the same "x,y" form as RPGViewTipLocations.getMatrixKey. The callback fires
     * when any tip completes a step into that cell.
     */
    public void addTipArrivalPointCallback(RPGViewTipCallback callback, Point point) {
        String key = point.x + "," + point.y;
        tipArrivalCallbacks.put(key, callback);
    }

    /**
     * Gives a file path an id that the image classes accept like a resource id; a later call with
     * the same String object returns the same id.
     */
    public int getOwnResourceId(String filePath) {
        return RORI.getId(filePath);
    }

    private boolean isOwnResourceId(int resourceId) {
        return (resourceId <= MAX_OWN_RESOURCE_ID);
    }

    /**
     * For example, layer 2, MODE_TIP and "hero" give "2_0_hero"; the same name in another layer or
     * mode gets a different key.
     */
    private String getDrawParamsKey(int layerNumber, int imageMode, String drawName) {
        return layerNumber + "_" + imageMode + "_" + drawName;
    }

    /**
     * Appends the key to the layer's list, creating the list the first time the layer is used.
     * Registering the same name twice in one layer appends the key twice while drawParamValues
     * holds one entry, so that item is visited twice per frame.
     */
    private void setDrawParams(int layerNumber, int imageMode, String drawName) {
        String key = getDrawParamsKey(layerNumber, imageMode, drawName);
        ArrayList<String> drawKeys = drawParamKeys.get(layerNumber, new ArrayList<String>());
        drawKeys.add(key);
        drawParamKeys.put(layerNumber, drawKeys);
        drawParamValues.put(key, new Pair<Integer, String>(imageMode, drawName));
    }

    /**
     * Removes the first copy of the key from the layer's list and the value from drawParamValues;
     * the layer must have been registered before, or the list lookup is null.
     */
    private void removeDrawParams(int layerNumber, int imageMode, String drawName) {
        String key = getDrawParamsKey(layerNumber, imageMode, drawName);
        drawParamKeys.get(layerNumber).remove(key);
        drawParamValues.remove(key);
    }

    /**
     * Converts a canvas coordinate into an offset from the canvas centre as a fraction of canvas
     * size, the same form getCenterBasePoint uses for surface and text positions. With width 1080,
     * x = 810 gives 0.75 - 0.5 = 0.25.
     */
    public Pair<Float, Float> getRatiosUsingCoordinate(PointF pointF) {
        int canvasWidth = getCanvasWidth();
        int canvasHeight = getCanvasHeight();

        return new Pair<Float, Float>(
                (pointF.x / canvasWidth) - 0.5f, (pointF.y / canvasHeight) - 0.5f
        );
    }

    /**
     * Floors both coordinates, so with tipLength 90 the point (200, 95) is cell (2, 1) and a
     * negative coordinate falls in cell -1.
     */
    public Point getTipPointUsingCoordinates(PointF pointF) {
        return new Point((int) Math.floor(pointF.x / tipLength), (int) Math.floor(pointF.y / tipLength));
    }

    /**
     * Returns the cell centre: with tipLength 90, cell (2, 1) gives (225, 135).
     */
    public PointF getCoordinatesUsingPoint(Point point) {
        float x = tipLength * point.x + (tipLength / 2f);
        float y = tipLength * point.y + (tipLength / 2f);
        return new PointF(x, y);
    }

    /**
     * Returns the tips recorded at the cell, plus the tip named "o_item" as a last extra entry
     * whenever that tip exists, wherever it stands.
     */
    public RPGViewTip[] getTipsUsingPoint(Point point) {
        ArrayList<String> tipNames = locations.getTipNames(point.x, point.y);
        int tipNameSize = tipNames.size();
        RPGViewTip itemTip = getTip("o_item");
        RPGViewTip[] tips;
        if (itemTip != null) {
            tips = new RPGViewTip[tipNameSize + 1];
        } else {
            tips = new RPGViewTip[tipNameSize];
        }
        for (int i = 0; i < tipNames.size(); i++) {
            tips[i] = getTip(tipNames.get(i));
        }

        if (itemTip != null) {
            tips[tipNameSize] = itemTip;
        }
        return tips;
    }

    /**
     * Accepts "x,y" for one cell, "|" between entries, and "a:b" for a range inside an entry. A
     * range is walked column by column from a.x to b.x, and each column is scanned over rows 0 to
     * rowCount-1. Cells are collected from the start cell until the end cell is reached. With
     * rowCount 3, "0,1:1,0" gives (0,1), (0,2), (1,0).
     */
    public ArrayList<Point> getMatrixPointsFromPattern(String matrixPattern) {
        ArrayList<Point> matrixPoints = new ArrayList<Point>();
        if ((matrixPattern.indexOf("|") == -1) && (matrixPattern.indexOf(":") == -1)) {
            matrixPoints.add(getMatrixIntsFromPattern(matrixPattern));
        } else {
            String[] matrixPatterns1 = matrixPattern.split("\\|");
            String[] matrixPatterns2;
            int length;
            // split returns an empty array when the pattern holds only separators; the whole
            // pattern is then handled as one entry.
            if (matrixPatterns1.length == 0) {
                matrixPatterns1 = new String[]{matrixPattern};
            }

            length = matrixPatterns1.length;
            for (int i = 0; i < length; i++) {
                matrixPattern = matrixPatterns1[i];
                if (matrixPattern.indexOf(":") == -1) {
                    matrixPoints.add(getMatrixIntsFromPattern(matrixPattern));
                } else {
                    matrixPatterns2 = matrixPattern.split(":");
                    Point pointStart = getMatrixIntsFromPattern(matrixPatterns2[0]);
                    Point pointEnd = getMatrixIntsFromPattern(matrixPatterns2[1]);
                    // Collect points column by column from the start point up to the end point.
                    boolean addStartFlag = false;
                    for (int x = pointStart.x; x <= pointEnd.x; x++) {
                        // Rows come from rowCount at call time, so with rowCount still 0 a range
                        // yields no cells.
                        for (int y = 0; y < rowCount; y++) {
                            if ((x == pointStart.x) && (y == pointStart.y)) {
                                addStartFlag = true;
                            }
                            if (addStartFlag) {
                                matrixPoints.add(new Point(x, y));
                            }
                            if ((x == pointEnd.x) && (y == pointEnd.y)) {
                                addStartFlag = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return matrixPoints;
    }

    /**
     * Parses "3,4" into (3, 4); a non-numeric part throws NumberFormatException, and a pattern
     * with no comma throws on the second index.
     */
    private Point getMatrixIntsFromPattern(String pattern) {
        String[] patterns = pattern.split(",");
        Point point = new Point();
        point.set(Integer.parseInt(patterns[0]), Integer.parseInt(patterns[1]));
        return point;
    }

    /**
     * directionNumber is the side of the arrival cell being entered, already reversed by
     * getFromDirection, and it indexes each occupant's crossings. For example, stepping right into
     * a cell whose occupant has crossings left = false uses index 3 and is refused. Cells off the
     * grid are allowed only when the moving tip has outOfScreenFlag set.
     */
    private boolean isMovableMatrix(int departureMatrixX, int departureMatrixY, int arrivalMatrixX, int arrivalMatrixY, int directionNumber, RPGViewTip targetTip) {

        ArrayList<String> tipNames;
        RPGViewTip tip;
        boolean[] crossings;

        int differentX = arrivalMatrixX - departureMatrixX;
        if (differentX < 0) {
            differentX *= -1;
        }

        int differentY = arrivalMatrixY - departureMatrixY;
        if (differentY < 0) {
            differentY *= -1;
        }

        // Not continuous square.
        if (differentX + differentY != 1) {
            // Jumps that are not one orthogonal step, including a distance of 0 or 2, skip the
            // occupant and bounds checks entirely.
            return true;
        }

        // The mover has already been taken off its old cells by the caller, so only other tips at
        // the arrival cell are checked.
        tipNames = locations.getTipNames(arrivalMatrixX, arrivalMatrixY);

        for (String tipName : tipNames) {
            tip = getTip(tipName);
            crossings = tip.crossings;
            if (crossings[directionNumber] == false) {
                return false;
            }
        }

        int maxX = columnCount - 1;
        int maxY = rowCount - 1;

        if (arrivalMatrixX < 0 || arrivalMatrixX > maxX || arrivalMatrixY < 0 || arrivalMatrixY > maxY) {
            return targetTip.outOfScreenFlag;
        } else {
            return true;
        }
    }

    /**
     * Draws one frame. It locks the canvas, fills the grid area black, and visits every layer's
     * keys in ascending layer order, positioning and drawing each item and queuing finished ones.
     * It then removes the queued items, fires queued arrival callbacks and posts the canvas. The
     * return value is always false.
     */
    private boolean doDraw() {

        long currentTime = System.currentTimeMillis();
        String drawName;
        String drawKey;
        ArrayList<String> drawKeys;
        Bitmap bitmap;
        RPGViewTip tip;
        RPGViewExtraTip extraTip;
        RPGViewDrawPath drawPath;
        RPGViewDrawText drawText;
        RPGViewDrawColor drawColor;
        RPGViewSurface surface;
        RPGViewRegular regular;
        RPGViewRegularCallback regularCallback;
        Pair<Integer, String> drawValues;
        RPGViewTipImage tipImage;
        Pair<String, RPGViewTip> arrivalCallbackData;
        String moveTipCallbackKey;
        RPGViewTip arrivalTip;

        // Skips the frame entirely, without locking the canvas, until frameRate ms have passed
        // since the last drawn or skipped frame.
        if (currentTime - lastDrawTime < frameRate) {
            return false;
        }

        // lockCanvas can give null while the surface is not ready; a canvas that was obtained is
        // always posted back, even when the frame is abandoned because the thread is stopping.
        Canvas canvas = holder.lockCanvas();

        boolean drawFlag = (canvas != null) & (thread != null);
        if (!drawFlag) {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
            lastDrawTime = currentTime;
            return false;
        }

        Paint paint = new Paint();
        RPGViewRemoveDrawParams drawParamsToRemove = new RPGViewRemoveDrawParams();

        // Cell size is width divided by columnCount using integer division before conversion to
        // float, so 1080 wide with 7 columns gives tipLength 154, not 154.29. canvasHeight is then
        // 154 times rowCount, which can be shorter or taller than the view; columnCount 0 throws
        // here.
        if (initialDrawFlag) {
            canvasWidth = canvas.getWidth();
            tipLength = canvasWidth / columnCount;
            canvasHeight = (int) (tipLength * rowCount);

            initialDrawFlag = false;
        }

        // Clipping to the grid area keeps sprites stepping off the grid from drawing outside it.
        canvas.clipRect(0, 0, canvasWidth, canvasHeight);
        canvas.drawColor(Color.BLACK);

        int drawParamKeysSize = drawParamKeys.size();
        int layerNumber;
        int imageMode;
        int drawKeysSize;
        // Removals are queued in drawParamsToRemove rather than done inline, so the layer lists
        // keep their size while they are being iterated.
        for (int i = 0; i < drawParamKeysSize; i++) {
            layerNumber = drawParamKeys.keyAt(i);
            drawKeys = drawParamKeys.get(layerNumber);
            drawKeysSize = drawKeys.size();
            for (int k = 0; k < drawKeysSize; k++) {
                drawKey = drawKeys.get(k);
                drawValues = drawParamValues.get(drawKey);
                if(drawValues == null) {
                    continue;
                }
                imageMode = drawValues.first;
                drawName = drawValues.second;

                switch (imageMode) {
                    // For tips, every direction's frames are loaded (already-cached ones are
                    // skipped), the current frame is chosen, and getCurrentTipPointF both advances
                    // the step state and returns the top-left to draw at. An invisible tip still
                    // moves and updates its rect.
                    case MODE_TIP:
                        tip = getTip(drawName);
                        if (tip == null) {
                            continue;
                        }
                        tipImage = tip.getTipImage();

                        int direction = tip.imageDirection;

                        SparseArray<SparseIntArray> tipImageResourceIds = tipImage.resourceIds;

                        int tipImageResourceIdsSize = tipImageResourceIds.size();
                        for (int j = 0; j < tipImageResourceIdsSize; j++) {
                            loadDrawBitmap(tipImageResourceIds.get(tipImageResourceIds.keyAt(j)), new Pair<Float, Float>(tipLength, tipLength), tipImage.imageScale);
                        }

                        // Calls from clones of one tip share a single image object, and with it a
                        // single frame timer, so they animate in step.
                        int resourceId = tipImage.getCurrentResourceId(direction, currentTime);

                        bitmap = getBitmap(resourceId, new Pair<Float, Float>(tipLength, tipLength), tipImage.imageScale);

                        // A direction without images still moves the tip, at its last drawn size.
                        PointF pointF = getCurrentTipPointF(tip, (bitmap != null) ? bitmap.getWidth() : tip.imageLength, currentTime);

                        if (!tip.invisibleFlag && (bitmap != null) && (pointF != null)) {
                            canvas.drawBitmap(bitmap, pointF.x, pointF.y, paint);
                        }

                        // The draw-params check keeps a key visited twice in one frame from being
                        // queued twice.
                        if (tip.clearFlag) {
                            if (drawParamValues.containsKey(getDrawParamsKey(layerNumber, imageMode, drawName))) {
                                drawParamsToRemove.addRemoveParams(layerNumber, imageMode, MODE_TIP, drawName);
                            }
                        }

                        break;

                    // An extra tip is drawn relative to its target tip's last drawn top-left and
                    // is skipped while the target is missing. When its sequence ends, its bitmaps
                    // are recycled only if recycleFlag is false; with the default true they stay
                    // cached.
                    case MODE_EXTRA_TIP:
                        extraTip = extraTipHashMap.get(drawName);
                        if (extraTip == null) {
                            continue;
                        }

                        String tipName = extraTip.targetTipName;
                        tip = getTip(tipName);

                        if (tip == null) {
                            continue;
                        }
                        loadDrawBitmap(extraTip.resourceIds, new Pair<Float, Float>(tipLength, tipLength), extraTip.imageScale);

                        if (!extraTip.isEnd(currentTime)) {
                            resourceId = extraTip.getCurrentResourceId(currentTime);
                            bitmap = getBitmap(resourceId, new Pair<Float, Float>(tipLength, tipLength), extraTip.imageScale);
                            pointF = null;
                            if (bitmap != null) {
                                pointF = getExtraCurrentPointF(extraTip, bitmap.getWidth(), currentTime);
                            }

                            if ((bitmap != null) && (pointF != null)) {
                                canvas.drawBitmap(bitmap, pointF.x, pointF.y, paint);
                                extraTip.currentRectF = new RectF(pointF.x, pointF.y, pointF.x + bitmap.getWidth(), pointF.y + bitmap.getHeight());
                            }
                        } else {
                            if (drawParamValues.containsKey(getDrawParamsKey(layerNumber, imageMode, drawName))) {
                                if(!extraTip.recycleFlag) {
                                    removeBitmap(extraTip.resourceIds, new Pair<Float, Float>(tipLength, tipLength), extraTip.imageScale);
                                }
                                drawParamsToRemove.addRemoveParams(layerNumber, imageMode, MODE_EXTRA_TIP, drawName);
                            }
                        }

                        break;

                    // Surfaces are sized against the whole grid area (canvasWidth by
                    // canvasHeight), so loadDrawBitmap keeps the image's aspect ratio and fits it
                    // inside that area.
                    case MODE_SURFACE:
                        surface = surfaceHashMap.get(drawName);
                        if (surface == null) {
                            continue;
                        }

                        loadDrawBitmap(surface.resourceIds, new Pair<Float, Float>((float) canvasWidth, (float) canvasHeight), surface.imageScale);

                        if (!surface.isEnd(currentTime)) {
                            resourceId = surface.getCurrentResourceId(currentTime);
                            bitmap = getBitmap(resourceId, new Pair<Float, Float>((float) canvasWidth, (float) canvasHeight), surface.imageScale);

                            pointF = null;
                            if (bitmap != null) {
                                pointF = getSurfaceCurrentPointF(surface, new PointF(0f, 0f), new Pair<Float, Float>((float) canvasWidth, (float) canvasHeight), new Pair<Float, Float>((float) bitmap.getWidth(), (float) bitmap.getHeight()), currentTime);
                            }

                            if ((bitmap != null) && (pointF != null)) {
                                canvas.drawBitmap(bitmap, pointF.x, pointF.y, paint);
                                surface.currentRectF = new RectF(pointF.x, pointF.y, pointF.x + bitmap.getWidth(), pointF.y + bitmap.getHeight());
                            }
                        } else {
                            if (drawParamValues.containsKey(getDrawParamsKey(layerNumber, imageMode, drawName))) {
                                if(!surface.recycleFlag) {
                                    removeBitmap(surface.resourceIds, new Pair<Float, Float>((float) canvasWidth, (float) canvasHeight), surface.imageScale);
                                }
                                drawParamsToRemove.addRemoveParams(layerNumber, imageMode, MODE_SURFACE, drawName);
                            }
                        }
                        break;

                    case MODE_PATH:
                        drawPath = drawPathHashMap.get(drawName);
                        if (drawPath == null) {
                            continue;
                        }

                        if (!drawPath.isEnd(currentTime)) {
                            if (drawPath.path != null) {
                                canvas.drawPath(drawPath.path, drawPath.paint);
                            }
                        } else {
                            if (drawParamValues.containsKey(getDrawParamsKey(layerNumber, imageMode, drawName))) {
                                drawParamsToRemove.addRemoveParams(layerNumber, imageMode, MODE_PATH, drawName);
                            }
                        }
                        break;

                    // A colour value of 0 is not drawn, so such an entry only keeps its timer and
                    // callback running.
                    case MODE_COLOR:
                        drawColor = drawColorHashMap.get(drawName);
                        if (drawColor == null) {
                            continue;
                        }

                        if (!drawColor.isEnd(currentTime)) {
                            if (drawColor.drawColor != 0) {
                                canvas.drawColor(drawColor.drawColor);
                            }
                        } else {
                            if (drawParamValues.containsKey(getDrawParamsKey(layerNumber, imageMode, drawName))) {
                                drawParamsToRemove.addRemoveParams(layerNumber, imageMode, MODE_COLOR, drawName);
                            }
                        }

                        break;

                    case MODE_TEXT:
                        drawText = drawTextHashMap.get(drawName);
                        if (drawText == null) {
                            continue;
                        }

                        // Text is positioned each frame from the current ratio segment and drawn
                        // at the baseline returned by getDrawTextCurrentPointF.
                        if (!drawText.isEnd(currentTime)) {
                            pointF = getDrawTextCurrentPointF(drawText, currentTime);
                            if ((drawText.text != null) && (pointF != null)) {
                                canvas.drawText(drawText.text, pointF.x, pointF.y, drawText.paint);
                            }
                        } else {
                            if (drawParamValues.containsKey(getDrawParamsKey(layerNumber, imageMode, drawName))) {
                                drawParamsToRemove.addRemoveParams(layerNumber, imageMode, MODE_TEXT, drawName);
                            }
                        }
                        break;

                    case MODE_REGULAR:
                        regular = regularHashMap.get(drawName);

                        if (regular == null) {
                            continue;
                        }
                        regularCallback = regularCallbackHashMap.get(drawName);

                        // When due, the timer is restarted with the same duration and the callback
                        // gets the number of earlier calls. With callCount 3 the calls receive 0,
                        // 1, 2 and the regular is then cleared. With the default callCount 0 the
                        // count never matches, so calls continue until cleared.
                        if (!regular.clearFlag && regular.isCallback(currentTime)) {
                            regular.setDuration(regular.duration);
                            regularCallback.result(regular, regularCallback.calledNumber);
                            ++regularCallback.calledNumber;
                            if (regularCallback.calledNumber == regular.callCount) {
                                clearRegular(regular.name);
                            }
                        }
                        break;
                }
            }
        }

        // Applies the queued removals after drawing: the item leaves its type map and the layer
        // lists. For tips, their cell entries and the bitmaps cached at the current size and scale
        // are also dropped.
        int drawParamsToRemoveSize = drawParamsToRemove.size();
        for (int l = 0; l < drawParamsToRemoveSize; l++) {

            layerNumber = drawParamsToRemove.getLayerNumber(l);
            imageMode = drawParamsToRemove.getImageMode(l);
            int drawMode = drawParamsToRemove.getDrawMode(l);
            drawName = drawParamsToRemove.getDrawName(l);

            switch (drawMode) {
                case MODE_TIP:
                    tip = getTip(drawName);
                    Point departurePoint = tip.getDeparturePoint();
                    Point arrivalPoint = tip.getArrivalPoint();
                    locations.removeLocation(departurePoint.x, departurePoint.y, drawName);
                    locations.removeLocation(arrivalPoint.x, arrivalPoint.y, drawName);
                    removeDrawParams(tip.layerNumber, MODE_TIP, drawName);
                    removeTipImageBitmap(drawName);
                    tipHashMap.remove(drawName);
                    break;

                case MODE_EXTRA_TIP:
                    extraTipHashMap.remove(drawName);
                    break;

                case MODE_SURFACE:
                    surfaceHashMap.remove(drawName);
                    break;

                case MODE_PATH:
                    drawPathHashMap.remove(drawName);
                    break;

                case MODE_COLOR:
                    drawColorHashMap.remove(drawName);
                    break;

                case MODE_TEXT:
                    drawTextHashMap.remove(drawName);
                    break;
            }

            removeDrawParams(layerNumber, imageMode, drawName);
        }

        // The size is re-read on each pass, so an arrival queued during this loop is also
        // delivered in the same frame before the list is cleared.
        for (int i = 0; i < tipArrivalCallbackData.size(); i++) {
            arrivalCallbackData = tipArrivalCallbackData.get(i);
            moveTipCallbackKey = arrivalCallbackData.first;
            arrivalTip = arrivalCallbackData.second;
            tipArrivalCallbacks.get(moveTipCallbackKey).result(arrivalTip);
        }
        tipArrivalCallbackData.clear();

        holder.unlockCanvasAndPost(canvas);

        lastDrawTime = currentTime;
        return false;
    }

    /**
     * Returns null when no bitmap is cached for that id, size and scale, for example when decoding
     * failed or the id is -1.
     */
    private Bitmap getBitmap(int resourceId, Pair<Float, Float> size, float scale) {
        String drawBitmapKey = getDrawBitmapKey(resourceId, size, scale);
        return tipBitmaps.get(drawBitmapKey);
    }

    private void removeBitmap(SparseIntArray resourceIds, Pair<Float, Float> size, float imageScale) {
        Bitmap bitmap;

        for (int loop = 0; loop < resourceIds.size(); loop++) {
            int resourceId = resourceIds.get(resourceIds.keyAt(loop));
            String drawBitmapKey = getDrawBitmapKey(resourceId, size, imageScale);
            if (tipBitmaps.containsKey(drawBitmapKey)) {
                bitmap = tipBitmaps.get(drawBitmapKey);
                bitmap.recycle();
                tipBitmaps.put(drawBitmapKey, null);
                tipBitmaps.remove(drawBitmapKey);
            }
        }
    }

    /**
     * Decodes each id not yet cached in two passes. The first reads only the bounds. The target
     * size is then computed, a power-free integer inSampleSize is chosen, the image is decoded,
     * and finally it is scaled to exactly the target size. An id cached at another size or scale
     * is decoded again under the new key.
     */
    private void loadDrawBitmap(SparseIntArray resourceIds, Pair<Float, Float> size, float imageScale) {
        BitmapFactory.Options options;
        Bitmap bitmap;
        String key;

        for (int i = 0; i < resourceIds.size(); i++) {
            int resourceId = resourceIds.get(resourceIds.keyAt(i));

            float targetWidth = size.first;
            float targetHeight = size.second;
            key = getDrawBitmapKey(resourceId, size, imageScale);
            if (tipBitmaps.containsKey(key)) {
                continue;
            }

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;

            // Own ids are decoded from the recorded file path; any exception returns from the
            // whole method, so the remaining ids in this call are not loaded this frame.
            if (isOwnResourceId(resourceId)) {
                try {
                    BitmapFactory.decodeFile(RORI.getPath(resourceId), options);
                } catch(Exception e) {
                    return;
                }
            } else {
                BitmapFactory.decodeResource(resources, resourceId, options);
            }

            int bitmapWidth = options.outWidth;
            int bitmapHeight = options.outHeight;

            float imageWidth;
            float imageHeight;

            // A non-square target keeps the picture's aspect ratio. With a 1080x1620 area and a
            // 720x1280 picture at scale 1, the width-based size would be 1080x1920; that is too
            // tall, so the height becomes 1620 and the width 720/1280*1620 = 911.25.
            if (targetWidth != targetHeight) {
                imageWidth = targetWidth * imageScale;
                imageHeight = imageWidth * ((float) bitmapHeight / bitmapWidth);

                if (targetHeight < imageHeight) {
                    imageHeight = targetHeight * imageScale;
                    imageWidth = (float) bitmapWidth / bitmapHeight * imageHeight;
                }
            } else {
                // A square target, as for tips, forces a square image of tipLength times scale,
                // whatever the picture's shape.
                imageWidth = imageHeight = targetWidth * imageScale;
            }

            // The sample size is the whole-number ratio on the larger side; for example, a 400x400
            // picture for a 90-pixel cell samples by floor(400/90) = 4 to 100x100, and is then
            // scaled to 90x90.
            int inSampleSize = 1;
            if ((bitmapWidth > imageWidth) || (bitmapHeight > imageHeight)) {
                if (bitmapWidth > bitmapHeight) {
                    inSampleSize = (int) Math.floor(bitmapWidth / imageWidth);
                } else {
                    inSampleSize = (int) Math.floor(bitmapHeight / imageHeight);
                }
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;

            if (isOwnResourceId(resourceId)) {
                try {
                    bitmap = BitmapFactory.decodeFile(RORI.getPath(resourceId), options);
                } catch (Exception e) {
                    return;
                }
            } else {
                bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
            }
            // A failed decode stores nothing, so the id is tried again on the next frame.
            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) imageWidth, (int) imageHeight, true);
                tipBitmaps.put(key, bitmap);
            }
        }
    }

    /**
     * For example, id 5, size (90.0, 90.0) and scale 1.0 give "5:90.0_90.0:1.0"; the size and
     * scale printed as floats make every change of size or scale a separate entry.
     */
    private String getDrawBitmapKey(int resourceId, Pair<Float, Float> size, float imageScale) {
        return resourceId + ":" + size.first + "_" + size.second + ":" + imageScale;
    }

    /**
     * Picks the axis with the larger difference, and ties go to the vertical axis: from (2,2) to
     * (3,2) gives RIGHT, while to (3,3) gives DOWN. The same point keeps the given default.
     */
    private int getDirection(Point currentPoint, Point movePoint, int defaultDirection) {
        if ((currentPoint.x == movePoint.x) && (currentPoint.y == movePoint.y)) {
            return defaultDirection;
        }

        int differentX = movePoint.x - currentPoint.x;
        int differentY = movePoint.y - currentPoint.y;

        int absoluteX = (differentX < 0) ? differentX * -1 : differentX;
        int absoluteY = (differentY < 0) ? differentY * -1 : differentY;

        if (absoluteX > absoluteY) {
            defaultDirection = (differentX < 0) ? DIRECTION_LEFT : DIRECTION_RIGHT;

        } else {
            defaultDirection = (differentY < 0) ? DIRECTION_UP : DIRECTION_DOWN;
        }

        return defaultDirection;
    }

    /**
     * Advances a tip's step state and returns its top-left for this frame. A stopped tip keeps its
     * last drawn position. A tip with positive speed rolls over to a new step on the first frame
     * and whenever the arrival time has passed. Between rollovers, the position is interpolated
     * from departure to arrival by time, and smaller images are centred in the cell.
     */
    private PointF getCurrentTipPointF(RPGViewTip tip, float imageLength, long currentTime) {
        if (tip == null) {
            return null;
        }

        if (tip.stopFlag) {
            return tip.getCurrentPointF();
        }

        long departureTime = tip.departureTime;
        long arrivalTime = tip.arrivalTime;

        Point departurePoint = tip.departurePoint;
        Point arrivalPoint = tip.arrivalPoint;

        int departureMatrixX = departurePoint.x;
        int departureMatrixY = departurePoint.y;
        int arrivalMatrixX = arrivalPoint.x;
        int arrivalMatrixY = arrivalPoint.y;

        int moveSpeedMS = tip.moveSpeedMS;
        int direction = tip.imageDirection;

        if (moveSpeedMS > 0) {
            // departureTime 0 marks a tip that has never stepped, so its first frame starts a step
            // at once.
            if ((departureTime == 0) || (arrivalTime <= currentTime)) {
                // The callback is queued only when the step actually changed cells, so an idle
                // rollover on a callback cell fires nothing.
                String moveTipCallbackKey = arrivalMatrixX + "," + arrivalMatrixY;

                // Had just moved figured out.
                if (((departureMatrixX != arrivalMatrixX) || (departureMatrixY != arrivalMatrixY)) && tipArrivalCallbacks.containsKey(moveTipCallbackKey)) {
                    tipArrivalCallbackData.add(new Pair<String, RPGViewTip>(moveTipCallbackKey, tip));
                }

                String tipName = tip.name;

                // The finished arrival becomes the new departure, and both old cell entries are
                // cleared before the new ones are written below.
                tip.setDeparturePoint(new Point(arrivalMatrixX, arrivalMatrixY));
                locations.removeLocation(departureMatrixX, departureMatrixY, tipName);
                locations.removeLocation(arrivalMatrixX, arrivalMatrixY, tipName);

                departureMatrixX = arrivalMatrixX;
                departureMatrixY = arrivalMatrixY;
                departureTime = currentTime;
                arrivalTime = departureTime + moveSpeedMS;
                tip.setDepartureTime(departureTime);
                tip.setArrivalTime(arrivalTime);

                Point nextPoint = null;

                // Random tips take a random direction from the new departure cell each step.
                // randomStopFlag selects the upper bound 4, which equals DIRECTION_STAY, rather
                // than 3; for 4, getNextPoint returns the same cell.
                if (tip.randomFlag) {
                    int randomNumber;
                    if (tip.randomStopFlag == false) {
                        randomNumber = RandomNumber.get(0, 3);
                    } else {
                        randomNumber = RandomNumber.get(0, 4);
                    }

                    nextPoint = getNextPoint(new Point(departureMatrixX, departureMatrixY), randomNumber);
                    tip.currentDirection = randomNumber;
                } else if (tip.movePoints.size() > 0) {
                    nextPoint = tip.getCurrentMovePoint();
                }

                if (nextPoint != null) {
                    arrivalMatrixX = nextPoint.x;
                    arrivalMatrixY = nextPoint.y;
                    // The facing is updated towards the requested cell even when the step is then
                    // refused below.
                    direction = getDirection(arrivalPoint, nextPoint, direction);
                    tip.setImageDirection(direction);
                }

                // When the step is refused, arrivalPoint is left equal to the new departure, so
                // the tip stays put and isMoving is false until the next rollover.
                if (tip.moveFreeFlag || (!isSameMatrixPosition(departureMatrixX, departureMatrixY, arrivalMatrixX, arrivalMatrixY) && isMovableMatrix(departureMatrixX, departureMatrixY, arrivalMatrixX, arrivalMatrixY, getFromDirection(direction), tip))) {
                    // setLocationsFlag is false only right after changeTipPoint. For that one
                    // rollover no arrival is recorded, and only the departure cell is re-added. It
                    // is set back to true afterwards.
                    if (tip.setLocationsFlag) {
                        tip.setArrivalPoint(new Point(arrivalMatrixX, arrivalMatrixY));
                        locations.addLocation(arrivalMatrixX, arrivalMatrixY, tipName);
                    }
                }

                // The departure cell is recorded after the arrival, so during a step the tip
                // occupies both cells and blocks either one for others.
                locations.addLocation(departureMatrixX, departureMatrixY, tipName);
                tip.setLocationsFlag = true;
            }
        }

        PointF departurePointF = new PointF(departureMatrixX * tipLength, departureMatrixY * tipLength);

        PointF currentPointF;

        // An idle tip sits at its departure cell's top-left without interpolation.
        if ((departureMatrixX == arrivalMatrixX) && (departureMatrixY == arrivalMatrixY)) {
            currentPointF = departurePointF;

        } else {
            PointF arrivalPointF = new PointF(arrivalMatrixX * tipLength, arrivalMatrixY * tipLength);
            currentPointF = getNextPosition(departurePointF, arrivalPointF, departureTime, arrivalTime, currentTime);
        }

        // A smaller image is centred in its cell: tipLength 90 with image 60 shifts it 15 pixels
        // right and down; a larger image is not shifted and spills right and down.
        if (tipLength > imageLength) {
            int differentHalfLength = (int) ((tipLength - imageLength) * 0.5);
            float currentPositionX = currentPointF.x + differentHalfLength;
            float currentPositionY = currentPointF.y + differentHalfLength;

            currentPointF.set(currentPositionX, currentPositionY);
        }
        // imageLength is kept as the fallback size for frames with no bitmap, and currentRectF
        // feeds getCurrentPointF for stopped tips and extra tips.
        tip.imageLength = imageLength;
        tip.currentRectF = new RectF(currentPointF.x, currentPointF.y, currentPointF.x + imageLength, currentPointF.y + imageLength);

        return currentPointF;
    }

    /**
     * Places the image so that its centre sits at the target centre plus the target size times the
     * ratio. It moves from the segment's start ratio to its end ratio over startTime to endTime,
     * which span the segment's whole frame sequence.
     */
    private PointF getSurfaceCurrentPointF(RPGViewSurface surface, PointF basePointF, Pair<Float, Float> targetSize, Pair<Float, Float> imageSize, long currentTime) {
        if (surface.isEnd(currentTime)) {
            return null;
        }

        Pair<Float, Float> startRatioXY = surface.getStartRatioXY();
        Pair<Float, Float> endRatioXY = surface.getEndRatioXY();

        PointF departurePointF = getCenterBasePoint(basePointF, targetSize, imageSize, startRatioXY);
        PointF arrivalPointF = getCenterBasePoint(basePointF, targetSize, imageSize, endRatioXY);

        return getNextPosition(departurePointF, arrivalPointF, surface.startTime, surface.endTime, currentTime);
    }

    /**
     * Font ascent is negative, so textHeight is descent minus the ascent's size. Subtracting half
     * of it from the centre puts the baseline where the glyphs appear vertically centred in the
     * canvas. A cleared text returns null and is not drawn.
     */
    private PointF getDrawTextCurrentPointF(RPGViewDrawText drawText, long currentTime) {
        if (drawText.clearFlag) {
            return null;
        }

        Pair<Float, Float> startRatioXY = drawText.getStartRatioXY();
        Pair<Float, Float> endRatioXY = drawText.getEndRatioXY();

        Paint.FontMetrics fontMetrics = drawText.paint.getFontMetrics();
        float textWidth = drawText.paint.measureText(drawText.text);
        float textHeight = fontMetrics.ascent + fontMetrics.descent;

        PointF startPointF = getCenterBasePoint(new PointF(0f, 0f), new Pair<Float, Float>((float) canvasWidth, (float) canvasHeight), new Pair<Float, Float>(textWidth, textHeight), startRatioXY);
        PointF endPointF = getCenterBasePoint(new PointF(0f, 0f), new Pair<Float, Float>((float) canvasWidth, (float) canvasHeight), new Pair<Float, Float>(textWidth, textHeight), endRatioXY);

        return getNextPosition(startPointF, endPointF, drawText.startTime, drawText.endTime, currentTime);
    }

    /**
     * Uses the target tip's last drawn top-left as the base and one cell as the target area, so
     * ratios are fractions of a cell; the target tip must exist.
     */
    private PointF getExtraCurrentPointF(RPGViewExtraTip extraTipImage, float imageLength, long currentTime) {
        String tipName = extraTipImage.targetTipName;
        RPGViewTip tip = getTip(tipName);

        return getSurfaceCurrentPointF(extraTipImage, tip.getCurrentPointF(), new Pair<Float, Float>(tipLength, tipLength), new Pair<Float, Float>(imageLength, imageLength), currentTime);
    }

    /**
     * For example, base (0,0), target 1080x1620, image 540x540 and ratio (0.25, 0) give x = 540 -
     * 270 + 270 = 540 and y = 810 - 270 + 0 = 540.
     */
    private PointF getCenterBasePoint(PointF basePointF, Pair<Float, Float> targetSize, Pair<Float, Float> imageSize, Pair<Float, Float> ratioXY) {
        float targetWidth = targetSize.first;
        float targetHeight = targetSize.second;
        float imageWidth = imageSize.first;
        float imageHeight = imageSize.second;
        float scaleX = ratioXY.first;
        float scaleY = ratioXY.second;

        float centerX = basePointF.x + (targetWidth / 2f) - (imageWidth / 2f) + (targetWidth * scaleX);
        float centerY = basePointF.y + (targetHeight / 2f) - (imageHeight / 2f) + (targetHeight * scaleY);

        PointF pointF = new PointF();
        pointF.set(centerX, centerY);

        return pointF;
    }

    /**
     * Up decreases y, as in screen coordinates. DIRECTION_STAY, or any value outside 0 to 3,
     * returns a new point equal to the base.
     */
    public Point getNextPoint(Point basePoint, int moveDirection) {

        int x = basePoint.x;
        int y = basePoint.y;

        if (moveDirection == DIRECTION_UP) {
            y--;
        } else if (moveDirection == DIRECTION_RIGHT) {
            x++;
        } else if (moveDirection == DIRECTION_DOWN) {
            y++;
        } else if (moveDirection == DIRECTION_LEFT) {
            x--;
        }
        Point point = new Point();
        point.set(x, y);

        return point;
    }

    private boolean isSameMatrixPosition(int departureMatrixX, int departureMatrixY, int arrivalMatrixX, int arrivalMatrixY) {
        if ((departureMatrixX == arrivalMatrixX) && (departureMatrixY == arrivalMatrixY)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns a travel direction into the side of the destination cell being entered, for the
     * crossings check; any value outside 0 to 3 maps to DIRECTION_STAY.
     */
    private int getFromDirection(int toDirection) {
        int fromDirection = DIRECTION_STAY;

        if (toDirection == DIRECTION_UP) {
            fromDirection = DIRECTION_DOWN;
        } else if (toDirection == DIRECTION_RIGHT) {
            fromDirection = DIRECTION_LEFT;
        } else if (toDirection == DIRECTION_DOWN) {
            fromDirection = DIRECTION_UP;
        } else if (toDirection == DIRECTION_LEFT) {
            fromDirection = DIRECTION_RIGHT;
        }
        return fromDirection;
    }

    /**
     * Passes the elapsed and remaining milliseconds to DividingPoint.getInternal as the two parts
     * of the division ratio; at the start time m is 0, and after the end time n is negative.
     */
    private PointF getNextPosition(PointF startPointF, PointF endPointF, long startTime, long endTime, long currentTime) {
        int m = (int) (currentTime - startTime);
        int n = (int) (endTime - currentTime);
        return DividingPoint.getInternal(startPointF, endPointF, m, n);
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public float getTipLength() {
        return tipLength;
    }

    /**
     * Size changes are ignored; the grid metrics stay as set on the first frame.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Each new surface gets a fresh thread, and it becomes the current run flag value.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread = null;
    }

    /**
     * Calls doDraw in a tight loop; throttling is by frameRate inside doDraw. After the loop ends,
     * refresh recycles all cached bitmaps on this thread.
     */
    @Override
    public void run() {
        while (thread != null) {
            doDraw();
        }
        refresh();
    }

    /**
     * Meant to be subclassed with result overridden; calledNumber counts completed calls and is
     * read and incremented by doDraw.
     */
    public static class RPGViewRegularCallback {
        private int calledNumber = 0;

        public void result(RPGViewRegular regular, int callingCount) {
        }
    }

    /**
     * Override result to react; the same class serves as the arrival-cell callback and as the
     * move-list callbacks of a tip.
     */
    public static class RPGViewTipCallback {
        public void result(RPGViewTip tip) {
        }
    }

    public static class RPGViewDrawTextCallback {
        public void result(RPGViewDrawText drawText) {
        }
    }

    public static class RPGViewDrawColorCallback {
        public void result(RPGViewDrawColor drawColor) {
        }
    }

    public static class RPGViewDrawPathCallback {
        public void result(RPGViewDrawPath drawPath) {
        }
    }

    /**
     * The surface overload is called for plain surfaces and the extra-tip overload for extra tips,
     * with the index of the ratio segment that just finished.
     */
    public static class RPGViewImageCallback {
        public void result(RPGViewSurface surface, int currentRatioIndex) {
        }

        public void result(RPGViewExtraTip extraTip, int currentRatioIndex) {
        }
    }

    /**
     * Holds a grid sprite's cell, step timing, movement mode and per-tip values; RPGView reads and
     * writes its private fields directly.
     */
    public static class RPGViewTip {
        private int layerNumber;
        private String name;
        private String matrixPattern;
        /**
         * departurePoint and arrivalPoint are equal while the tip is idle; during a step the tip
         * is drawn between them.
         */
        private Point departurePoint = new Point();
        private Point arrivalPoint = new Point();
        private RPGViewTipImage tipImage = new RPGViewTipImage();
        /**
         * Start and end time of the current step in milliseconds; departureTime 0 means the tip
         * has not stepped yet.
         */
        private long departureTime = 0;
        private long arrivalTime = 0;
        /**
         * Milliseconds per one-cell step; 0 or less turns off all stepping, including move lists
         * and random moves.
         */
        private int moveSpeedMS = 0;
        /**
         * imageDirection selects the frame list and the facing used by getFacingTipNames, while
         * currentDirection records the last requested or random direction.
         */
        private int imageDirection = DIRECTION_DOWN;
        private int currentDirection = DIRECTION_DOWN;
        private boolean randomFlag = false;
        private boolean randomStopFlag = true;
        private boolean moveFreeFlag = false;
        /**
         * Allows steps to leave the grid in isMovableMatrix; off by default.
         */
        private boolean outOfScreenFlag = false;
        private boolean moveRepeatFlag = false;
        private boolean invisibleFlag = false;
        /**
         * Cleared by changeTipPoint so that the next rollover records no arrival for this tip;
         * reset to true after that rollover.
         */
        private boolean setLocationsFlag = true;
        private boolean stopFlag = false;
        private boolean clearFlag = false;
        private int movePointIndex = 0;
        /**
         * A false entry forbids other tips from entering this tip's cell from that side, as tested
         * in isMovableMatrix.
         */
        private boolean[] crossings = new boolean[]{true, true, true, true}; // u r d l
        private ArrayList<Point> movePoints = new ArrayList<Point>();
        private float imageLength;
        private RectF currentRectF = new RectF();
        private RPGViewTipCallback movePointsCallback;
        private RPGViewTipCallback everyMovePointsCallback;
        /**
         * Free per-tip storage; the getters return -1, null or false for a key that was never set.
         */
        private HashMap<String, Integer> multiIntValues = new HashMap<String, Integer>();
        private HashMap<String, String> multiStringValues = new HashMap<String, String>();
        private HashMap<String, Boolean> multiBooleanValues = new HashMap<String, Boolean>();

        public RPGViewTip(String tipName) {
            name = tipName;
        }

        /**
         * The image, crossings array and move list are shared with the clone, not copied, so
         * setCrossings or a scale change on one affects every clone. Names, cells, stopFlag, the
         * every-step callback and the stored values are not carried over.
         */
        public RPGViewTip cloneTip(String tipName) {
            RPGViewTip cloneTip = new RPGViewTip(tipName);
            cloneTip.tipImage = tipImage;
            cloneTip.departureTime = departureTime;
            cloneTip.arrivalTime = arrivalTime;
            cloneTip.layerNumber = layerNumber;
            cloneTip.moveSpeedMS = moveSpeedMS;
            cloneTip.imageDirection = imageDirection;
            cloneTip.randomFlag = randomFlag;
            cloneTip.randomStopFlag = randomStopFlag;
            cloneTip.moveFreeFlag = moveFreeFlag;
            cloneTip.outOfScreenFlag = outOfScreenFlag;
            cloneTip.moveRepeatFlag = moveRepeatFlag;
            cloneTip.invisibleFlag = invisibleFlag;
            cloneTip.crossings = crossings;
            cloneTip.movePoints = movePoints;
            cloneTip.movePointsCallback = movePointsCallback;
            return cloneTip;
        }

        public void setLayerNumber(int number) {
            layerNumber = number;
        }

        public void setMatrixPattern(String pattern) {
            matrixPattern = pattern;
        }

        public String getName() {
            return name;
        }

        public void setTipImage(RPGViewTipImage tipImage) {
            this.tipImage = tipImage;
        }

        public RPGViewTipImage getTipImage() {
            return tipImage;
        }

        /**
         * The cell setters are private, but RPGView calls them directly; moving a tip from outside
         * goes through changeTipPoint so that locations stays in step.
         */
        private void setDeparturePoint(Point point) {
            departurePoint = point;
        }

        public Point getDeparturePoint() {
            return departurePoint;
        }

        private void setArrivalPoint(Point point) {
            arrivalPoint = point;
        }

        public Point getArrivalPoint() {
            return arrivalPoint;
        }

        public void setMoveSpeed(int milliSeconds) {
            moveSpeedMS = milliSeconds;
        }

        public int getMoveSpeed() {
            return moveSpeedMS;
        }

        public void setImageDirection(int directionNumber) {
            imageDirection = directionNumber;
        }

        /**
         * Writes into the existing array, which clones share.
         */
        public void setCrossings(boolean up, boolean right, boolean down, boolean left) {
            crossings[0] = up;
            crossings[1] = right;
            crossings[2] = down;
            crossings[3] = left;
        }

        public boolean[] getCrossings() {
            return crossings;
        }

        /**
         * Keeps the caller's list object; when the list runs out without repeat,
         * getCurrentMovePoint clears that same list.
         */
        public void setMovePoints(ArrayList<Point> points) {
            movePointIndex = 0;
            movePoints = points;
        }

        /**
         * Installs a fresh one-item list, which also ends sharing of the move list with clones.
         */
        public void addMovePoints(Point point) {
            movePointIndex = 0;
            ArrayList<Point> points = new ArrayList<Point>();
            points.add(point);
            movePoints = points;
        }

        public ArrayList<Point> getMovePoints() {
            return movePoints;
        }

        /**
         * Returns the next point and advances the index. With [A, B] and no repeat, calls give A,
         * B, then null, and the list is cleared. With repeat they give A, B, A, B and so on.
         * movePointsCallback fires each time the end is reached, and everyMovePointsCallback on
         * every call.
         */
        public Point getCurrentMovePoint() {
            Point point = null;
            if (movePointIndex < movePoints.size()) {
                point = movePoints.get(movePointIndex);
                movePointIndex++;
            } else if (movePoints.size() > 0) {
                if (moveRepeatFlag) {
                    point = movePoints.get(0);
                    movePointIndex = 1;
                } else {
                    movePoints.clear();
                }
                if (movePointsCallback != null) {
                    movePointsCallback.result(this);
                }
            }
            if (everyMovePointsCallback != null) {
                everyMovePointsCallback.result(this);
            }

            return point;
        }

        public void setMovePointsCallback(RPGViewTipCallback callback) {
            movePointsCallback = callback;
        }

        public void setEveryMovePointsCallback(RPGViewTipCallback callback) {
            everyMovePointsCallback = callback;
        }

        public void setMoveRepeatFlag(boolean flag) {
            moveRepeatFlag = flag;
        }

        public boolean getMoveRepeatFlag() {
            return moveRepeatFlag;
        }

        public void setInvisible(boolean flag) {
            invisibleFlag = flag;
        }

        public void setStopFlag(boolean flag) {
            stopFlag = flag;
        }

        public boolean isInvisible() {
            return invisibleFlag;
        }

        public void setRandom(boolean flag) {
            randomFlag = flag;
        }

        public void setRandomStopFlag(boolean flag) {
            randomStopFlag = flag;
        }

        public boolean getRandom() {
            return randomFlag;
        }

        public void setMoveFreeFlag(boolean flag) {
            moveFreeFlag = flag;
        }

        public void setOutofScreenFlag(boolean flag) {
            outOfScreenFlag = flag;
        }

        public boolean getMoveFreeFlag() {
            return moveFreeFlag;
        }

        /**
         * Computes length from the image scale, unlike the no-argument getter, which returns the
         * size last drawn.
         */
        public float getImageLength(float tipLength) {
            return tipImage.imageScale * tipLength;
        }

        public void setDepartureTime(long milliseconds) {
            departureTime = milliseconds;
        }

        public long getDepartureTime() {
            return departureTime;
        }

        public void setArrivalTime(long time) {
            arrivalTime = time;
        }

        public long getArrivalTime() {
            return arrivalTime;
        }

        /**
         * Top-left of the last drawn rectangle, including the centring offset.
         */
        public PointF getCurrentPointF() {
            return new PointF(currentRectF.left, currentRectF.top);
        }

        public RectF getCurrentRectF() {
            return currentRectF;
        }

        public int getCurrentDirection() {
            return currentDirection;
        }

        public float getImageLength() {
            return imageLength;
        }

        public boolean isMoving() {
            return (departurePoint.x != arrivalPoint.x || departurePoint.y != arrivalPoint.y);
        }

        public void setMultiIntValue(String key, int value) {
            multiIntValues.put(key, value);
        }

        public int getMultiIntValue(String key) {
            return multiIntValues.containsKey(key) ? multiIntValues.get(key) : -1;
        }

        public void setMultiStringValue(String key, String value) {
            multiStringValues.put(key, value);
        }

        public String getMultiStringValue(String key) {
            return multiStringValues.containsKey(key) ? multiStringValues.get(key) : null;
        }

        public void setMultiBooleanValue(String key, boolean value) {
            multiBooleanValues.put(key, value);
        }

        public boolean getMultiBooleanValue(String key) {
            return multiBooleanValues.containsKey(key) ? multiBooleanValues.get(key) : false;
        }

        /**
         * Only marks the tip; doDraw removes it at the end of the next frame that reaches it.
         */
        public void clear() {
            clearFlag = true;
        }
    }

    /**
     * Keeps frames per direction (direction to frame index to resource id) and a pattern of frame
     * indexes that is stepped through every changeDuration ms.
     */
    public static class RPGViewTipImage extends RPGViewImage {
        private SparseArray<SparseIntArray> resourceIds = new SparseArray<SparseIntArray>();
        private int currentDirection = DIRECTION_DOWN;
        private int[] imagePattern = new int[0];

        /**
         * Without a pattern, or with changeDuration 0, the first DOWN frame is always returned.
         * Otherwise the index advances each changeDuration, and a change of direction restarts at
         * the first pattern entry. On the first call for DOWN the index is raised from 0 to 1, so
         * pattern[1] is shown first. A pattern entry with no frame in that direction yields 0.
         */
        public int getCurrentResourceId(int direction, long currentTime) {
            if (imagePattern.length == 0 || changeDuration == 0) {
                return getTargetResourceIds(DIRECTION_DOWN).get(0);
            }

            int changePatternLength;
            SparseIntArray targetResourceIds = getTargetResourceIds(direction);

            if (nextChangeTime == 0 || currentTime >= nextChangeTime) {
                if (direction == currentDirection) {
                    imageIndex++;
                } else {
                    currentDirection = direction;
                    imageIndex = 0;
                }

                changePatternLength = imagePattern.length;
                if (changePatternLength == 0) {
                    int targetResourceIdsSize = targetResourceIds.size();
                    imagePattern = new int[targetResourceIdsSize];
                    for (int i = 0; i < targetResourceIdsSize; i++) {
                        imagePattern[i] = i;
                    }
                }

                if (imageIndex > changePatternLength - 1) {
                    imageIndex = 0;
                }
                nextChangeTime = currentTime + changeDuration;
            }

            return targetResourceIds.get(imagePattern[imageIndex]);
        }

        public void addResourceId(int resourceId) {
            _addResourceId(resourceId, DIRECTION_DOWN);
        }

        public void addResourceId(int resourceId, int direction) {
            _addResourceId(resourceId, direction);
        }

        /**
         * The frame index is the count of frames already stored for that direction; the overload
         * without a direction stores under DOWN, which is also the fallback frame list.
         */
        private void _addResourceId(int resourceId, int direction) {
            SparseIntArray targetResourceIds = getTargetResourceIds(direction);
            targetResourceIds.put(targetResourceIds.size(), resourceId);
            resourceIds.put(direction, targetResourceIds);

        }

        /**
         * For a direction with no frames, a new empty array is returned without being stored.
         */
        private SparseIntArray getTargetResourceIds(int direction) {
            return resourceIds.get(direction, new SparseIntArray());
        }

        /**
         * "0|1|0|2" gives the pattern [0, 1, 0, 2]; an empty or non-numeric piece throws
         * NumberFormatException.
         */
        public void setImagePattern(String pattern) {
            String[] patternSplits = pattern.split("\\|");
            imagePattern = new int[patternSplits.length];
            for (int i = 0; i < patternSplits.length; i++) {
                imagePattern[i] = Integer.parseInt(patternSplits[i]);
            }
        }

        public void setDirection(int direction) {
            currentDirection = direction;
        }
    }

    /**
     * Timer whose package-private fields doDraw reads; it calls back when endTime passes, and
     * doDraw re-arms it after each call.
     */
    public static class RPGViewRegular extends RPGViewDraw {
        int duration = 1000;
        long endTime, callCount;
        boolean initialFlag = true;
        boolean firstFlag = true;

        public RPGViewRegular(String name) {
            super(name);
        }

        /**
         * Arms the timer from the wall clock. Without a call, endTime is 0, so the first check is
         * already due, and doDraw then re-arms with the default 1000 ms.
         */
        public void setDuration(int milliseconds) {
            duration = milliseconds;
            endTime = System.currentTimeMillis() + milliseconds;
        }

        public void setFirstFlag(boolean flag) {
            firstFlag = flag;
        }

        public void setCallCount(int count) {
            callCount = count;
        }

        /**
         * Before endTime it returns true only on the very first check, and only when firstFlag is
         * set, which gives an immediate first call. After endTime it returns true until doDraw
         * re-arms the timer.
         */
        public boolean isCallback(long currentTime) {
            if (currentTime < endTime) {
                if (initialFlag) {
                    initialFlag = false;
                    if (firstFlag) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * An image sequence shown in segments: each segment moves from a start ratio to an end ratio
     * while stepping through all frames. A segment lasts one frame duration times the frame count,
     * and isEnd chains the segments, repeats them or ends the surface.
     */
    public static class RPGViewSurface extends RPGViewImage {
        public RectF currentRectF;
        public String name;
        public boolean recycleFlag = true;
        private int ratioIndex = 0;
        private SparseArray<Pair<Float, Float>> startXYRatios = new SparseArray<Pair<Float, Float>>();
        private SparseArray<Pair<Float, Float>> endXYRatios = new SparseArray<Pair<Float, Float>>();
        private SparseIntArray durations = new SparseIntArray();
        private boolean initialFlag = true;
        private boolean clearFlag = false;

        public RPGViewSurface(String imageName) {
            name = imageName;
        }

        public RectF getCurrentRectF() {
            return currentRectF;
        }

        /**
         * Frame 0 shows until the first change time, and each later change moves on one frame.
         * Once past the last frame, the lookup gives -1, which has no cache entry, so nothing is
         * drawn until isEnd starts the next segment.
         */
        public int getCurrentResourceId(long currentTime) {
            int resourceIdsSize = resourceIds.size();
            if (resourceIdsSize == 0) {
                return -1;
            }

            if (currentTime >= nextChangeTime) {
                int duration = getDuration();
                nextChangeTime = currentTime + duration;
                imageIndex++;
            }
            return resourceIds.get(imageIndex, -1);
        }

        public String getName() {
            return name;
        }

        public int getMaxRatioIndex() {
            return startXYRatios.size() - 1;
        }

        public void addPointRatios(Pair<Float, Float> startEndXY) {
            _addPointRatios(startEndXY, startEndXY, 0);
        }

        public void addPointRatios(Pair<Float, Float> startEndXY, int duration) {
            _addPointRatios(startEndXY, startEndXY, duration);
        }

        public void addPointRatios(Pair<Float, Float> startXY, Pair<Float, Float> endXY) {
            _addPointRatios(startXY, endXY, 0);
        }

        public void addPointRatios(Pair<Float, Float> startXY, Pair<Float, Float> endXY, int duration) {
            _addPointRatios(startXY, endXY, duration);
        }

        /**
         * A custom duration is stored under the segment's index only when it is positive; other
         * segments use changeDuration.
         */
        private void _addPointRatios(Pair<Float, Float> startXY, Pair<Float, Float> endXY, int duration) {
            if (duration > 0) {
                durations.put(startXYRatios.size(), duration);
            }

            startXYRatios.put(startXYRatios.size(), startXY);
            endXYRatios.put(endXYRatios.size(), endXY);
        }

        /**
         * Returns null when no ratios were added; at least one pair must be added before the
         * surface is drawn.
         */
        public Pair<Float, Float> getStartRatioXY() {
            return startXYRatios.get(ratioIndex, null);
        }

        public Pair<Float, Float> getStartRatioXY(int index) {
            return startXYRatios.get(index, null);
        }

        public Pair<Float, Float> getLastStartRatioXY() {
            return startXYRatios.get(getStartRatioXYCount() - 1, null);
        }

        public int getStartRatioXYCount() {
            return startXYRatios.size();
        }

        public Pair<Float, Float> getEndRatioXY() {
            return endXYRatios.get(ratioIndex, null);
        }

        public Pair<Float, Float> getEndRatioXY(int index) {
            return endXYRatios.get(index, null);
        }

        public Pair<Float, Float> getLastEndRatioXY() {
            return endXYRatios.get(getEndRatioXYCount() - 1, null);
        }

        public int getEndRatioXYCount() {
            return endXYRatios.size();
        }

        public void clearPointRatios() {
            ratioIndex = 0;
            startXYRatios.clear();
            endXYRatios.clear();
            durations.clear();
        }

        public int getRatioIndex() {
            return ratioIndex;
        }

        /**
         * With 3 frames and 500 ms, the segment lasts 1500 ms, and frames change at +500 and
         * +1000.
         */
        private void initialize(long currentTime) {
            int duration = getDuration();
            startTime = currentTime;
            endTime = currentTime + duration * resourceIds.size();
            nextChangeTime = currentTime + duration;
            imageIndex = 0;
        }

        private int getDuration() {
            return durations.get(ratioIndex, changeDuration);
        }

        public void clear() {
            clearFlag = true;
        }

        /**
         * The first call starts the first segment. When a segment's time is up, the callback fires
         * with that segment's index, and the next segment starts or, with repeat, segment 0
         * restarts. Without repeat, after the last segment, and whenever cleared, it returns true
         * so doDraw removes the surface.
         */
        public boolean isEnd(long currentTime) {
            if (!clearFlag) {
                if (initialFlag) {
                    initialize(currentTime);
                    initialFlag = false;
                    return false;
                } else if (currentTime >= endTime) {
                    doCallback();

                    // RepeatはすべてのPointを
                    if (repeatFlag || (!repeatFlag && ratioIndex + 1 < startXYRatios.size())) {
                        if (ratioIndex + 1 < startXYRatios.size()) {
                            ratioIndex++;
                        } else if (repeatFlag) {
                            // With remain, only the segment just finished is kept, so later
                            // repeats stay at that final position; re-adding it without a duration
                            // drops any custom duration it had.
                            if (remainFlag) {
                                Pair<Float, Float> lastStartRatioXY = getStartRatioXY();
                                Pair<Float, Float> lastEndRatioXY = getEndRatioXY();
                                clearPointRatios();
                                addPointRatios(lastStartRatioXY, lastEndRatioXY);
                            }

                            ratioIndex = 0;
                        }
                        initialize(currentTime);
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }

        /**
         * Chooses the callback overload by the runtime simple class name, so a subclass with any
         * other name receives no callback.
         */
        private void doCallback() {
            if (callback == null) {
                return;
            }
            String className = getClass().getSimpleName();
            if (className.equals("RPGViewExtraTip")) {
                callback.result((RPGViewExtraTip) this, ratioIndex);
            } else if (className.equals("RPGViewSurface")) {
                callback.result(this, ratioIndex);
            }
        }

        public void setRecycle(boolean flag) {
            recycleFlag = flag;
        }

        public void setCallback(RPGViewImageCallback imageCallback) {
            callback = imageCallback;
        }
    }

    /**
     * A surface whose ratios are fractions of one cell around its target tip's last drawn
     * position; the target must exist for it to be drawn.
     */
    public static class RPGViewExtraTip extends RPGViewSurface {
        private String targetTipName;

        public RPGViewExtraTip(String name) {
            super(name);
        }

        public void setTargetTipName(String name) {
            targetTipName = name;
        }
    }

    /**
     * Reuses the paint field of RPGViewDrawPath but has its own segment timing. Its setDuration
     * sets the per-segment length instead of the base lifetime. When cleared, isEnd returns true
     * without calling back.
     */
    public static class RPGViewDrawText extends RPGViewDrawPath {
        private String text;
        private long startTime, endTime;
        private int ratioIndex = 0;
        private int changeDuration = 0;
        private SparseArray<Pair<Float, Float>> startXYRatios = new SparseArray<Pair<Float, Float>>();
        private SparseArray<Pair<Float, Float>> endXYRatios = new SparseArray<Pair<Float, Float>>();
        private SparseIntArray durations = new SparseIntArray();
        private boolean repeatFlag = false;
        private boolean remainFlag = false;
        private boolean initialFlag = true;
        private RPGViewDrawTextCallback callback;

        public RPGViewDrawText(String name) {
            super(name);
        }

        public void setText(String drawText) {
            text = drawText;
        }

        /**
         * With the default 0, a single-point text without repeat ends on its second frame, after
         * being shown once.
         */
        public void setDuration(int milliseconds) {
            changeDuration = milliseconds;
        }

        public void setRepeat(boolean flag) {
            repeatFlag = flag;
        }

        public void setRemain(boolean flag) {
            setRepeat(true);
            remainFlag = flag;
        }

        /**
         * Replaces all segments with one fixed point; per-segment durations set earlier are kept.
         */
        public void setPointRatios(Pair<Float, Float> drawXY) {
            startXYRatios = new SparseArray<Pair<Float, Float>>();
            endXYRatios = new SparseArray<Pair<Float, Float>>();
            startXYRatios.put(startXYRatios.size(), drawXY);
            endXYRatios.put(endXYRatios.size(), drawXY);
        }

        public void addPointRatios(Pair<Float, Float> startEndXY) {
            _addPointRatios(startEndXY, startEndXY, 0);
        }

        public void addPointRatios(Pair<Float, Float> startEndXY, int duration) {
            _addPointRatios(startEndXY, startEndXY, duration);
        }

        public void addPointRatios(Pair<Float, Float> startXY, Pair<Float, Float> endXY) {
            _addPointRatios(startXY, endXY, 0);
        }

        public void addPointRatios(Pair<Float, Float> startXY, Pair<Float, Float> endXY, int duration) {
            _addPointRatios(startXY, endXY, duration);
        }

        private void _addPointRatios(Pair<Float, Float> startXY, Pair<Float, Float> endXY, int duration) {
            if (duration > 0) {
                durations.put(startXYRatios.size(), duration);
            }
            startXYRatios.put(startXYRatios.size(), startXY);
            endXYRatios.put(endXYRatios.size(), endXY);
        }

        public Pair<Float, Float> getStartRatioXY() {
            return startXYRatios.get(ratioIndex, null);
        }

        public Pair<Float, Float> getStartRatioXY(int index) {
            return startXYRatios.get(index, null);
        }

        public Pair<Float, Float> getEndRatioXY() {
            return endXYRatios.get(ratioIndex, null);
        }

        public Pair<Float, Float> getEndRatioXY(int index) {
            return endXYRatios.get(index, null);
        }

        public void setCallback(RPGViewDrawTextCallback drawTextCallback) {
            callback = drawTextCallback;
        }

        @Override
        public void doCallback() {
            if (callback != null) {
                callback.result(this);
            }
        }

        private void initialize(long currentTime) {
            startTime = currentTime;
            endTime = currentTime + getDuration();
        }

        private int getDuration() {
            return durations.get(ratioIndex, changeDuration);
        }

        /**
         * Same segment machine as RPGViewSurface.isEnd, except that a segment lasts one duration
         * and the callback fires at the end of every segment, not once.
         */
        public boolean isEnd(long currentTime) {
            if (!clearFlag) {
                if (initialFlag) {
                    initialize(currentTime);
                    initialFlag = false;
                    return false;
                } else if (currentTime >= endTime) {
                    doCallback();

                    // RepeatはすべてのPointを
                    if (repeatFlag || (!repeatFlag && ratioIndex + 1 < startXYRatios.size())) {
                        if (ratioIndex + 1 < startXYRatios.size()) {
                            ratioIndex++;
                        } else if (repeatFlag) {
                            if (remainFlag) {
                                Pair<Float, Float> lastStartRatioXY = getStartRatioXY();
                                Pair<Float, Float> lastEndRatioXY = getEndRatioXY();
                                clearPointRatios();
                                addPointRatios(lastStartRatioXY, lastEndRatioXY);
                            }

                            ratioIndex = 0;
                        }
                        initialize(currentTime);
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }

        public void clearPointRatios() {
            ratioIndex = 0;
            startXYRatios.clear();
            endXYRatios.clear();
            durations.clear();
        }
    }

    /**
     * A path drawn with its paint until the base timer or clear flag ends it; the callback fires
     * once at that end.
     */
    public static class RPGViewDrawPath extends RPGViewDraw {
        public Path path;
        public Paint paint;
        private RPGViewDrawPathCallback callback;

        public RPGViewDrawPath(String name) {
            super(name);
        }

        public void setPath(Path drawPath) {
            path = drawPath;
        }

        public void setPaint(Paint drawPaint) {
            paint = drawPaint;
        }

        public void setCallback(RPGViewDrawPathCallback drawPathCallback) {
            callback = drawPathCallback;
        }

        @Override
        public void doCallback() {
            if (callback != null) {
                callback.result(this);
            }
        }
    }

    /**
     * Fills the whole clipped grid area with one colour while active; the callback fires once when
     * it ends.
     */
    public static class RPGViewDrawColor extends RPGViewDraw {
        private int drawColor;
        private RPGViewDrawColorCallback callback;

        public RPGViewDrawColor(String name) {
            super(name);
        }

        public void setColor(int color) {
            drawColor = color;
        }

        public void setCallback(RPGViewDrawColorCallback drawColorCallback) {
            callback = drawColorCallback;
        }

        @Override
        public void doCallback() {
            if (callback != null) {
                callback.result(this);
            }
        }
    }

    /**
     * Parallel arrays keyed by insertion order, so index i describes one queued removal; a new
     * instance is used for each frame.
     */
    private class RPGViewRemoveDrawParams {
        SparseIntArray layerNumbers = new SparseIntArray();
        SparseIntArray imageModeNumbers = new SparseIntArray();
        SparseIntArray drawModes = new SparseIntArray();
        SparseArray<String> drawNames = new SparseArray<String>();
        int size = 0;

        /**
         * In every call from doDraw, imageMode and drawMode receive the same mode value.
         */
        private void addRemoveParams(int layerNumber, int imageMode, int drawMode, String drawName) {
            layerNumbers.put(this.layerNumbers.size(), layerNumber);
            imageModeNumbers.put(imageModeNumbers.size(), imageMode);
            drawModes.put(this.drawModes.size(), drawMode);
            drawNames.put(this.drawNames.size(), drawName);
            size++;
        }

        private int getLayerNumber(int index) {
            return layerNumbers.get(index);
        }

        private int getImageMode(int index) {
            return imageModeNumbers.get(index);
        }

        private int getDrawMode(int index) {
            return drawModes.get(index);
        }

        private String getDrawName(int index) {
            return drawNames.get(index);
        }

        private int size() {
            return size;
        }
    }

    /**
     * Gives file paths synthetic ids counting down from MAX_OWN_RESOURCE_ID. Keys are 0, 1, 2 in
     * order, so a value's index equals its key.
     */
    private class RPGViewOwnResourceId {
        private SparseArray<String> paths = new SparseArray<String>();

        public RPGViewOwnResourceId() {
        }

        /**
         * SparseArray.indexOfValue compares with ==, so only the same String object finds its
         * earlier id; an equal but separate string gets a new one. The first path gets
         * MAX_OWN_RESOURCE_ID, and the second gets one less.
         */
        private int getId(String path) {
            int key = paths.indexOfValue(path);
            if (key >= 0) {
                return MAX_OWN_RESOURCE_ID - key;
            }

            int pathsSize = paths.size();
            paths.put(pathsSize, path);

            return MAX_OWN_RESOURCE_ID - pathsSize;
        }

        /**
         * Inverts getId by subtracting from MAX_OWN_RESOURCE_ID; an id that was never issued gives
         * null.
         */
        private String getPath(int resourceId) {
            int key = MAX_OWN_RESOURCE_ID - resourceId;
            return paths.get(key);
        }
    }

    /**
     * Maps "x,y" cell keys to the names of tips recorded there; a cell's list is created on first
     * add and kept even when it becomes empty.
     */
    public static class RPGViewTipLocations {
        private HashMap<String, ArrayList<String>> locationHashMap = new HashMap<String, ArrayList<String>>();

        /**
         * A name is recorded at most once per cell. The map is written each time because
         * getTipNames hands back an unstored list for a new cell.
         */
        public void addLocation(int matrixX, int matrixY, String tipName) {
            ArrayList<String> tipNames = getTipNames(matrixX, matrixY);
            if (!tipNames.contains(tipName)) {
                String matrixKey = getMatrixKey(matrixX, matrixY);
                tipNames.add(tipName);
                locationHashMap.put(matrixKey, tipNames);
            }
        }

        /**
         * The cell must already have an entry, because a missing key gives a null list here.
         */
        public void removeLocation(int matrixX, int matrixY, String tipName) {
            String matrixKey = getMatrixKey(matrixX, matrixY);

            ArrayList<String> tipNames = locationHashMap.get(matrixKey);
            if (tipNames.contains(tipName)) {
                tipNames.remove(tipNames.indexOf(tipName));
                locationHashMap.put(matrixKey, tipNames);
            }
        }

        /**
         * Returns the stored list itself, so changes to it change occupancy, or an empty list that
         * is not stored.
         */
        public ArrayList<String> getTipNames(int matrixX, int matrixY) {
            String matrixKey = getMatrixKey(matrixX, matrixY);
            return (locationHashMap.containsKey(matrixKey)) ? locationHashMap.get(matrixKey) : new ArrayList<String>();
        }

        public static String getMatrixKey(int matrixX, int matrixY) {
            return matrixX + "," + matrixY;
        }
    }

    /**
     * Base lifetime for paths, texts, colours and regulars: it ends when cleared or when a set end
     * time passes, and calls back once at the end.
     */
    public static class RPGViewDraw {
        public int layerNumber;
        public String name;
        public boolean clearFlag = false;
        private long endTime = 0;
        private boolean callbackFlag = true;

        public RPGViewDraw(String drawName) {
            name = drawName;
        }

        public void setClearFlag() {
            clearFlag = true;
        }

        /**
         * Counts from the moment of the call; 0 means no time limit.
         */
        public void setDuration(int milliseconds) {
            endTime = milliseconds == 0 ? 0 : (System.currentTimeMillis() + milliseconds);
        }

        public void setLayerNumber(int number) {
            layerNumber = number;
        }

        /**
         * callbackFlag makes the callback fire only on the first check that finds the item ended,
         * although later checks still return true.
         */
        public boolean isEnd(long currentTime) {
            if (clearFlag || (endTime > 0 && endTime <= currentTime)) {
                if (callbackFlag) {
                    callbackFlag = false;
                    doCallback();
                }
                return true;
            }
            return false;
        }

        public void doCallback() {
        }
    }

    /**
     * Shared fields of surfaces, extra tips and tip images. resourceIds is keyed 0, 1, 2 in order
     * of adding, and frame lookups use those keys as indexes.
     */
    public static class RPGViewImage {
        public SparseIntArray resourceIds = new SparseIntArray();
        public int layerNumber;
        public long startTime;
        public long endTime;
        public long nextChangeTime;
        public int changeDuration = 500;
        public float imageScale = 1f;
        public int imageIndex = 0;
        public RPGViewImageCallback callback;
        public boolean repeatFlag = false;
        public boolean remainFlag = false;

        public void addResourceId(int resourceId) {
            resourceIds.put(resourceIds.size(), resourceId);
        }

        /**
         * Removes every occurrence of the id and renumbers the rest from 0, so index-based frame
         * lookups stay contiguous.
         */
        public void clearResourceId(int resourceId) {
            SparseIntArray keptIds = new SparseIntArray();
            for (int i = 0; i < resourceIds.size(); i++) {
                if (resourceIds.valueAt(i) != resourceId) {
                    keptIds.put(keptIds.size(), resourceIds.valueAt(i));
                }
            }
            resourceIds = keptIds;
        }

        public void setLayerNumber(int number) {
            layerNumber = number;
        }

        public void setChangeDuration(int milliseconds) {
            changeDuration = milliseconds;
        }

        public void setImageScale(float scale) {
            imageScale = scale;
        }

        public float getImageScale() {
            return imageScale;
        }

        public void setCallback(RPGViewImageCallback imageCallback) {
            callback = imageCallback;
        }

        public void setRepeat(boolean flag) {
            repeatFlag = flag;
        }

        /**
         * Turning on remain also turns on repeat, since remain only takes effect on a repeat.
         */
        public void setRemain(boolean flag) {
            setRepeat(true);
            remainFlag = flag;
        }

        public float getImageLength(float tipLength) {
            return tipLength * imageScale;
        }
    }

}
