import javax.microedition.lcdui.Graphics;

/**
 * The track map: the closed outline of the track points seen from above (screen x is world x,
 * screen down is world +z, as the 3D view has +z on the right of +x) with a dot per car.
 * drawMap draws it into the small box given to the constructor, over the race view; draw fills the whole screen with it. overlayData is
 * [background, outline, player dot, other dots] as 0xRRGGBB, or null for the defaults.
 */
public final class OverlayScreen {
    private static final int MARGIN = 3;

    private RaceScreen race;
    private int background = 0x000000;
    private int outlineColor = 0xFFFFFF;
    private int playerColor = 0xFF0000;
    private int otherColor = 0xFFFF00;

    private long minX;
    private long minZ;

    // Projection of the small map and of the full screen: screen = origin + world * num / den.
    private int mapX0;
    private int mapY0;
    private long mapNum;
    private long mapDen;
    private int fullX0;
    private int fullY0;
    private long fullNum;
    private long fullDen;

    // The centre line points the outline joins.
    private Vec3[] trackPoints;

    public OverlayScreen(Vec3[] trackPoints, RaceScreen race, int x, int y, int w, int h,
            int[] overlayData) {
        this.race = race;
        if (overlayData != null) {
            if (overlayData.length > 0) background = overlayData[0];
            if (overlayData.length > 1) outlineColor = overlayData[1];
            if (overlayData.length > 2) playerColor = overlayData[2];
            if (overlayData.length > 3) otherColor = overlayData[3];
        }
        int count = trackPoints != null ? trackPoints.length : 0;
        long maxX = 0;
        long maxZ = 0;
        for (int i = 0; i < count; i++) {
            Vec3 p = trackPoints[i];
            if (i == 0 || p.x < minX) minX = p.x;
            if (i == 0 || p.x > maxX) maxX = p.x;
            if (i == 0 || p.z < minZ) minZ = p.z;
            if (i == 0 || p.z > maxZ) maxZ = p.z;
        }
        long spanX = Math.max(1, maxX - minX);
        long spanZ = Math.max(1, maxZ - minZ);

        // Each box: the smaller of the two scales keeps the aspect; the track is centred in it.
        long[] fit = fit(w, h, spanX, spanZ);
        mapNum = fit[0];
        mapDen = fit[1];
        mapX0 = x + (int) ((w - spanX * mapNum / mapDen) / 2);
        mapY0 = y + (int) ((h - spanZ * mapNum / mapDen) / 2);

        int sw = BaseCanvas.canvasWidth;
        int sh = BaseCanvas.canvasHeight;
        fit = fit(sw, sh, spanX, spanZ);
        fullNum = fit[0];
        fullDen = fit[1];
        fullX0 = (int) ((sw - spanX * fullNum / fullDen) / 2);
        fullY0 = (int) ((sh - spanZ * fullNum / fullDen) / 2);
        this.trackPoints = trackPoints == null ? new Vec3[0] : trackPoints;
    }

    /**
     * The small map in the box given to the constructor, drawn over what is already there.
     */
    public void drawMap(Graphics g) {
        drawOutline(g, mapX0, mapY0, mapNum, mapDen);
        drawCars(g, mapX0, mapY0, mapNum, mapDen, 3);
    }

    /**
     * The map over the whole screen.
     */
    public void draw(Graphics g) {
        g.setClip(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
        g.setColor(background);
        g.fillRect(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
        drawOutline(g, fullX0, fullY0, fullNum, fullDen);
        drawCars(g, fullX0, fullY0, fullNum, fullDen, 7);
    }

    private void drawOutline(Graphics g, int x0, int y0, long num, long den) {
        int n = trackPoints.length;
        g.setColor(outlineColor);
        for (int i = 0; i < n; i++) {
            Vec3 a = trackPoints[i];
            Vec3 b = trackPoints[i + 1 < n ? i + 1 : 0];
            g.drawLine(x0 + (int) ((a.x - minX) * num / den), y0 + (int) ((a.z - minZ) * num / den),
                    x0 + (int) ((b.x - minX) * num / den), y0 + (int) ((b.z - minZ) * num / den));
        }
    }

    private void drawCars(Graphics g, int x0, int y0, long num, long den, int size) {
        Car[] cars = race.cars;
        Car player = race.player;
        if (cars != null) {
            g.setColor(otherColor);
            for (int i = 0; i < cars.length; i++) {
                if (cars[i] != null && cars[i] != player) {
                    drawDot(g, cars[i], x0, y0, num, den, size);
                }
            }
        }
        // The player goes last, on top.
        if (player != null) {
            g.setColor(playerColor);
            drawDot(g, player, x0, y0, num, den, size);
        }
    }

    private void drawDot(Graphics g, Car car, int x0, int y0, long num, long den, int size) {
        int px = x0 + (int) ((car.position.x - minX) * num / den);
        int py = y0 + (int) ((car.position.z - minZ) * num / den);
        g.fillRect(px - size / 2, py - size / 2, size, size);
    }

    /**
     * The scale num / den that fits a span of spanX by spanZ inside w by h less the margins.
     */
    private static long[] fit(int w, int h, long spanX, long spanZ) {
        long innerW = Math.max(1, w - 2 * MARGIN);
        long innerH = Math.max(1, h - 2 * MARGIN);
        // innerW / spanX <= innerH / spanZ, cross-multiplied; the products stay far below 2^63
        // for any track (spans are world units, up to about 2^40).
        if (innerW * spanZ <= innerH * spanX) {
            return new long[] {innerW, spanX};
        }
        return new long[] {innerH, spanZ};
    }
}
