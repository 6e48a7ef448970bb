package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws a small mesh (the cue stick) through the camera: faces are index triples, edges index pairs. */
public final class Vector2 {

    private static final int[][] points = new int[8][3];  // screen positions of the vertices
    private static final boolean[] front = new boolean[8]; // vertex beyond the near plane

    private static void project(int[][] verts) {
        for (int i = 0; i < verts.length; i++) {
            front[i] = FixedMath2.toScreen(points[i], verts[i]) >= FixedMath2.nearPlane;
        }
    }

    /** Fills the triangles idx[3k], idx[3k + 1], idx[3k + 2] that lie wholly beyond the near plane. */
    public static void fillFaces(Graphics g, int[][] verts, short[] idx) {
        project(verts);
        for (int i = 0; i < idx.length; i += 3) {
            int a = idx[i];
            int b = idx[i + 1];
            int c = idx[i + 2];
            if (front[a] && front[b] && front[c]) {
                g.fillTriangle(points[a][0] >> 16, points[a][1] >> 16, points[b][0] >> 16, points[b][1] >> 16,
                        points[c][0] >> 16, points[c][1] >> 16);
            }
        }
    }

    /** Draws the edges idx[2k], idx[2k + 1] that lie wholly beyond the near plane. */
    public static void strokeFaces(Graphics g, int[][] verts, short[] idx) {
        project(verts);
        for (int i = 0; i < idx.length; i += 2) {
            int a = idx[i];
            int b = idx[i + 1];
            if (front[a] && front[b]) {
                FixedMath2.drawLine(g, points[a][0] >> 16, points[a][1] >> 16, points[b][0] >> 16, points[b][1] >> 16);
            }
        }
    }
}
