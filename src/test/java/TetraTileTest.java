/*
 * Runs TetraTile end to end through main() (or init() as an applet) and checks the public fields
 * and painted pixels it leaves behind. start() launches a mode on the Swing event thread, takes
 * the showing frame's first content component as tt, and polls until startFlag is 1. Each test
 * then sends synthetic mouse and wheel events to pC or pE, presses buttons with doClick and picks
 * combo indexes, all through run() or ui(). Actions that raise modal dialogs go through answer(),
 * which runs them asynchronously and replies to each dialog in turn. close() disposes every window
 * after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives TetraTile as main() builds it (under Xvfb), the way a user does. Every dialog a test
 * raises is answered by answer(); a dialog left open runs into the timeout.
 */
@Timeout(60)
class TetraTileTest {
/**
 * Boxed as an Integer so answer() presses it as an option instead of typing it into an input
 * dialog, which a String reply would do.
 */
static final Integer OK = JOptionPane.OK_OPTION;
TetraTile tt;
/**
 * A fresh directory for each test, used for the saved and hand-written cut files.
 */
@TempDir File tmp;

@AfterEach
void close() throws Exception {
	// start() takes any showing frame as the program, so frames left from an earlier test must be
	// gone before the next one starts.
	run(() -> { for(Window w : Window.getWindows()) w.dispose(); });
}

// ***** start *****
@Test
void startShowsFlatTetrahedronAnd3DBox() throws Exception {
	start("0");
	JFrame f = (JFrame)SwingUtilities.getWindowAncestor(tt);
	assertEquals("TetraTile: 秋山の４面体タイル定理 [Ver 1.6]", f.getTitle());
	assertEquals(750, f.getWidth());
	assertEquals(450, f.getHeight());
	assertTrue(tt.pC.getX() < tt.pE.getX());
	double[][] v = {tt.p0, tt.p1, tt.p2, tt.p3};
	// Each of the three curves starts as the straight edge from vertex v[k] to v[k+1], with 2
	// points sampled into 11 screen points.
	for(int k=0;k<3;k++){
		assertEquals(2, tt.np[k]);
		assertEquals(11, tt.nq[k]);
		for(int i=0;i<2;i++){
			assertEquals(v[k][i], tt.p[k][0][i]);
			assertEquals(v[k+1][i], tt.p[k][1][i]);
		}
	}
	for(int[] q : new int[][]{tt.qp00, tt.qp01, tt.qp02, tt.qp03}){
		assertTrue(q[0] > 0 && q[0] < tt.w00 && q[1] > 0 && q[1] < tt.h00);
	}
	// Apart from a 2-pixel border, every pE pixel must match the one at (5,5), so the right panel
	// starts blank.
	BufferedImage s = shot(tt.pE);
	int bg = s.getRGB(5, 5);
	for(int x=2;x<s.getWidth()-2;x++)
		for(int y=2;y<s.getHeight()-2;y++) assertEquals(bg, s.getRGB(x, y));
}

// ***** draw the cut *****
@Test
void cutFollowsClicksDragsAndLineMode() throws Exception {
	start("0");
	// A point left of x=0 raises the dialog for curve 0. OK closes it, msg reads the first
	// dialog's text, and no point is added.
	assertEquals("エリア外！", msg(answer(click(px(-0.1, 0.1), 1), OK), 0));
	assertEquals(2, tt.np[0]);
	int[] a = px(0.08, 0.25);
	// Inserting one point gives np 3 and nq 2*10+1 = 21. Sample 10 lands on the clicked pixel, and
	// the model x comes back within 2*sf because px truncates to whole pixels.
	run(click(a, 1));
	assertEquals(3, tt.np[0]);
	assertEquals(21, tt.nq[0]);
	assertEquals(0.08, tt.p[0][1][0], 2*tt.sf);
	assertEquals(a[0], tt.q[0][10][0], 1);
	assertEquals(a[1], tt.q[0][10][1], 1);
	int[] mid = tt.q[0][5].clone();
	// In line mode sample 5 sits at the midpoint of samples 0 and 10, so the segment is drawn
	// straight.
	run(() -> tt.rbL.doClick());
	assertEquals(0, tt.lMode);
	assertFalse(Arrays.equals(mid, tt.q[0][5]));
	assertEquals((tt.q[0][0][0]+tt.q[0][10][0])/2.0, tt.q[0][5][0], 1);
	assertEquals((tt.q[0][0][1]+tt.q[0][10][1])/2.0, tt.q[0][5][1], 1);
	double x = tt.p[0][1][0], y = tt.p[0][1][1];
	// A drag of +10, +5 pixels moves the point by +10*sf in x and by -5*sf in y, since screen y
	// grows downward.
	int[] b = {a[0]+10, a[1]+5};
	run(drag(tt.pC, a, b));
	assertEquals(x+10*tt.sf, tt.p[0][1][0], 1e-9);
	assertEquals(y-5*tt.sf, tt.p[0][1][1], 1e-9);
	// A drag that ends out of area raises the dialog and keeps the point where the previous drag
	// left it.
	assertEquals("エリア外！", msg(answer(drag(tt.pC, b, px(-0.2, 0.1)), OK), 0));
	assertEquals(x+10*tt.sf, tt.p[0][1][0], 1e-9);
	// Button 3 on a point removes it.
	run(click(b, 3));
	assertEquals(2, tt.np[0]);
	run(() -> tt.rb1.doClick());
	run(click(px(-0.18, 0.1), 1));
	assertEquals(1, tt.pMode);
	assertEquals(3, tt.np[1]);
}

// ***** area division *****
@Test
void areaDivisionColoursSixRegionsAndRefusesCrossedCuts() throws Exception {
	start("0");
	cut();
	// Dividing a valid cut gives pMode 3, and the flat image pxa holds all six region colours.
	run(() -> tt.btnArea.doClick());
	assertEquals(3, tt.pMode);
	for(int k=0;k<6;k++) assertTrue(has(tt.pxa, tt.col[k]), "region "+k);
	// Painting pC comes before the 3D faces are read. Face k must show col[k] and col[k+3].
	shot(tt.pC);
	for(int k=0;k<3;k++){
		int[] face = pixels(tt.img3[k]);
		assertTrue(has(face, tt.col[k]) && has(face, tt.col[k+3]), "3D face "+k);
	}
	// A point at (0.1, 0.02) on curve 0 in line mode makes the cut cross. Division is then
	// refused: pMode returns to 0, curve 0 is selected again and expansion stays disabled.
	run(() -> tt.rb0.doClick());
	run(() -> tt.rbL.doClick());
	run(click(px(0.1, 0.02), 1));
	assertEquals("切り込み線がクロス！", msg(answer(() -> tt.btnArea.doClick(), OK), 0));
	assertEquals(0, tt.pMode);
	assertTrue(tt.rb0.isSelected());
	assertFalse(tt.btnExpa.isEnabled());
}

// ***** plane expansion *****
@Test
void expansionPaintsNetThenOneColourThenNoOutlines() throws Exception {
	expand();
	assertEquals(4, tt.pMode);
	// Net part 11 carries the 0xCC0000 colour, and parts 0..5 carry the six region colours.
	assertTrue(has(pixels(tt.imgE[11]), new Color(0xCC0000)));
	for(int k=0;k<6;k++) assertTrue(has(pixels(tt.imgE[k]), tt.col[k]), "net part "+k);
	BufferedImage s = shot(tt.pE);
	// Spot pixels: black at (cx, cy-r2) and blue at (x02+3*bx, y02+2*by).
	assertEquals(Color.black.getRGB(), s.getRGB(tt.cx, tt.cy-tt.r2));
	int ex = tt.x02+3*tt.bx, ey = tt.y02+2*tt.by;
	assertEquals(Color.blue.getRGB(), s.getRGB(ex, ey));
	// Each press of btnExpa moves to the next view. The first shows part 1 in col[0] only, the
	// next drops the blue pixel, and the third restores the first view.
	run(() -> tt.btnExpa.doClick());
	assertFalse(has(pixels(tt.imgE[1]), tt.col[1]));
	assertTrue(has(pixels(tt.imgE[1]), tt.col[0]));
	run(() -> tt.btnExpa.doClick());
	assertNotEquals(Color.blue.getRGB(), shot(tt.pE).getRGB(ex, ey));
	run(() -> tt.btnExpa.doClick());
	assertTrue(has(pixels(tt.imgE[1]), tt.col[1]));
	assertEquals(Color.blue.getRGB(), shot(tt.pE).getRGB(ex, ey));
}

// ***** tiling *****
@Test
void tilingMovesTurnsAndZoomsPieces() throws Exception {
	expand();
	// Piece count index 3 gives NT = 6. cbDA index 4 sets the wheel step checked below.
	run(() -> { tt.cbNT.setSelectedIndex(3); tt.cbDA.setSelectedIndex(4); });
	run(() -> tt.btnTile.doClick());
	assertEquals(5, tt.pMode);
	assertEquals(6, tt.NT);
	for(int i=0;i<6;i++) assertTrue(has(pixels(tt.imgT[i]), tt.col[i]), "piece "+i);
	shot(tt.pE);
	// convAffine(2,0,0) is the screen point of piece 2's local origin. Dragging from it by (+20,
	// +10) shifts only piece 2, by 20/sf2 in model x.
	int[] c = tt.convAffine(2, 0, 0);
	double[] xs = tt.xT.clone();
	run(drag(tt.pE, c, new int[]{c[0]+20, c[1]+10}));
	assertEquals(xs[2]+20/tt.sf2, tt.xT[2], 1e-9);
	assertEquals(xs[1], tt.xT[1]);
	shot(tt.pE);
	// Near the bottom-left corner no piece is hit, so a 10-pixel drag shifts all six pieces by
	// 10/sf2.
	int[] empty = {5, tt.h2-5};
	xs = tt.xT.clone();
	run(drag(tt.pE, empty, new int[]{15, tt.h2-5}));
	for(int i=0;i<6;i++) assertEquals(xs[i]+10/tt.sf2, tt.xT[i], 1e-9);
	shot(tt.pE);
	c = tt.convAffine(2, 0, 0);
	wheel(tt.pE, c, 1);
	// One notch over piece 2 leaves its angle at 2*15+45 = 75 and the zoom at 0.5.
	assertEquals(2*15+45, tt.aT[2]);
	assertEquals(0.5, tt.sf2);
	// Over empty space each notch changes sf2 by 0.1 (0.5 to 0.6). Sixty notches stop at 5.0 and
	// sixty back stop at 0.1.
	wheel(tt.pE, empty, 1);
	assertEquals(0.6, tt.sf2, 1e-9);
	wheel(tt.pE, empty, 60);
	assertEquals(5.0, tt.sf2);
	wheel(tt.pE, empty, -60);
	assertEquals(0.1, tt.sf2);
}

// ***** turn the 3D view *****
@Test
void wheelIn3DBoxTurnsAlphaWithinFullTurn() throws Exception {
	start("0");
	int[] in = {tt.w00/2, tt.h00/2};
	wheel(tt.pC, in, 1);
	// One notch inside the w00 x h00 box sets alpha to -30. A notch outside the box changes
	// nothing.
	assertEquals(-30, tt.alpha);
	wheel(tt.pC, new int[]{tt.w00+10, tt.h00+10}, 1);
	assertEquals(-30, tt.alpha);
	run(() -> tt.cbDA.setSelectedIndex(4));
	// With cbDA at index 4, eight notches the other way must leave alpha at -30 again.
	for(int i=0;i<8;i++) wheel(tt.pC, in, -1);
	assertEquals(-30, tt.alpha);
}

// ***** clear *****
@Test
void clearResetsOnlyOnYes() throws Exception {
	start("0");
	run(click(px(0.08, 0.25), 1));
	// NO and a closed dialog both keep the added point. Only YES resets curve 0 to its two
	// vertices.
	assertEquals("全データをクリアしますか",
		msg(answer(() -> tt.btnClear.doClick(), JOptionPane.NO_OPTION), 0));
	assertEquals(3, tt.np[0]);
	answer(() -> tt.btnClear.doClick(), JOptionPane.CLOSED_OPTION);
	assertEquals(3, tt.np[0]);
	answer(() -> tt.btnClear.doClick(), JOptionPane.YES_OPTION);
	assertEquals(2, tt.np[0]);
	assertEquals(tt.p1[1], tt.p[0][1][1]);
}

// ***** options *****
@Test
void optionsSaveLoadAndToggle() throws Exception {
	start("2");
	run(click(px(0.08, 0.25), 1));
	File a = new File(tmp, "a.dat");
	// Option 4 opens a save chooser, which answer approves with file a. One of its filters must
	// take .dat but not .txt.
	JFileChooser fc = (JFileChooser)answer(() -> tt.cbOp.setSelectedIndex(4), a).get(0);
	assertTrue(Arrays.stream(fc.getChoosableFileFilters()).anyMatch(
		ff -> ff.accept(new File("x.dat")) && !ff.accept(new File("x.txt"))));
	// Each curve is written as a header line "count, n" followed by its points to three decimals.
	// Here that is 4 + 3 + 3 = 10 lines, starting with curve 0 from (0, 0) to (0, 0.577).
	List<String> lines = Files.readAllLines(a.toPath());
	assertEquals(List.of("3, 1", "0.000, 0.000",
		tt.df3.format(tt.p[0][1][0])+", "+tt.df3.format(tt.p[0][1][1]), "0.000, 0.577", "2, 1"),
		lines.subList(0, 5));
	assertEquals(10, lines.size());
	answer(() -> tt.btnClear.doClick(), JOptionPane.YES_OPTION);
	// Option 3 loads file a back. fname keeps only the file name and the combo returns to index 0.
	answer(() -> tt.cbOp.setSelectedIndex(3), a);
	assertEquals("a.dat", tt.fname);
	assertEquals(3, tt.np[0]);
	assertEquals(0.08, tt.p[0][1][0], 0.001+2*tt.sf);
	assertEquals(0, tt.cbOp.getSelectedIndex());
	// Saving as "b" appends ".dat".
	answer(() -> tt.cbOp.setSelectedIndex(4), new File(tmp, "b"));
	assertTrue(new File(tmp, "b.dat").isFile());
	File bad = new File(tmp, "bad.dat");
	Files.writeString(bad.toPath(), "x\n");
	// The chooser is the first dialog, so the read error for a malformed file is the second.
	assertEquals("入出力エラー", msg(answer(() -> tt.cbOp.setSelectedIndex(3), bad, OK), 1));
	// Each choice of index 1 flips cirFlag and index 2 flips triFlag. Choosing 1 again after 1 and
	// 2 turns cirFlag back to 1.
	run(() -> tt.cbOp.setSelectedIndex(1));
	run(() -> tt.cbOp.setSelectedIndex(2));
	assertEquals(0, tt.cirFlag);
	assertEquals(0, tt.triFlag);
	run(() -> tt.cbOp.setSelectedIndex(1));
	assertEquals(1, tt.cirFlag);
}

// ***** fixed data *****
@Test
void mode1LoadsCut0AndLocksInput() throws Exception {
	start("1");
	assertEquals("cut0.dat", tt.fname);
	// cut0.dat gives point counts 4, 3, 4 and 0 in np. Input controls are disabled and the click
	// below adds no point, yet the area, expand and tile steps still run.
	assertArrayEquals(new int[]{4, 3, 4, 0}, tt.np);
	assertEquals(0.08, tt.p[0][1][0]);
	assertEquals(0.2, tt.p[0][1][1]);
	assertFalse(tt.rb1.isEnabled() || tt.rbL.isEnabled() || tt.btnClear.isEnabled());
	run(click(px(0.1, 0.1), 1));
	assertEquals(4, tt.np[0]);
	run(() -> tt.btnArea.doClick());
	run(() -> tt.btnExpa.doClick());
	run(() -> tt.btnTile.doClick());
	assertEquals(5, tt.pMode);
	assertTrue(has(pixels(tt.imgT[1]), tt.col[1]));
}

// ***** face checks *****
@Test
void mode2RefusesPointThatJumpsFacesAgainstOrder() throws Exception {
	start("2");
	run(() -> tt.rb1.doClick());
	// (0, -0.2) is accepted for curve 1 and sets ks0[1] to 2. (0.15, 0.1) is then refused and
	// np[1] stays 3.
	run(click(px(0.0, -0.2), 1));
	assertEquals(3, tt.np[1]);
	assertEquals(2, tt.ks0[1]);
	assertEquals("入力点不正！", msg(answer(click(px(0.15, 0.1), 1), OK), 0));
	assertEquals(3, tt.np[1]);
}

// ***** intersection data *****
@Test
void mode3FindsEdgeCrossingsAndPrintsFaces() throws Exception {
	start("3");
	run(click(px(0.08, 0.25), 1));
	run(() -> tt.rb1.doClick());
	run(click(px(-0.25, -0.2), 1));
	PrintStream out = System.out;
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	// Standard output is captured while dividing, and restored in finally even if the step fails.
	System.setOut(new PrintStream(b, true));
	try{
		run(() -> tt.btnArea.doClick());
	}finally{
		System.setOut(out);
	}
	assertEquals(3, tt.pMode);
	// Counts of edge crossings per curve. cq entries hold the screen x, y in [0] and [1] and two
	// indexes in [3] and [4], and a red mark is drawn 2 pixels right of crossing (1,1).
	assertArrayEquals(new int[]{2, 3, 2, 6}, tt.ncq);
	int[] c = tt.cq[1][1];
	assertEquals(2, c[4]);
	assertEquals(2, c[3]);
	assertTrue(b.toString().contains("k=1\n  isurf= 1, 2, \n"), b.toString());
	assertTrue(b.toString().contains("k=3\n  isurf= 0, 0, 1, 2, 2, "), b.toString());
	assertEquals(Color.red.getRGB(), shot(tt.pC).getRGB(c[0]+2, c[1]));
}

// ***** tiling game *****
@Test
void mode5TilesCut0AtStartAndAgainAfterLoad() throws Exception {
	start("5");
	assertEquals("TetraTile: タイル敷き詰めゲーム [Ver 1.6]",
		((JFrame)SwingUtilities.getWindowAncestor(tt)).getTitle());
	// In mode 5 the flat view is hidden and cut0.dat is already tiled at start.
	assertFalse(tt.pC.isShowing());
	assertEquals(5, tt.pMode);
	assertEquals("cut0.dat", tt.fname);
	Image first = tt.imgT[0];
	assertTrue(has(pixels(first), tt.col[0]));
	File f = new File(tmp, "cut1.dat");
	// Three two-point curves from vertex to vertex. Loading them tiles again, so imgT[0] becomes a
	// new image.
	Files.writeString(f.toPath(),
		"2, 0\n0, 0\n0, 0.577\n2, 0\n0, 0.577\n-0.5, -0.289\n2, 0\n-0.5, -0.289\n0.5, -0.289\n");
	answer(() -> tt.cbOp.setSelectedIndex(3), f);
	assertEquals("cut1.dat", tt.fname);
	assertEquals(2, tt.np[0]);
	assertEquals(5, tt.pMode);
	assertNotSame(first, tt.imgT[0]);
}

// ***** applet *****
@Test
void appletReadsDataUnderCodeBaseWithinParam1Ranges() throws Exception {
	URL base = new File("").getAbsoluteFile().toURI().toURL();
	AppletStub stub = new AppletStub(){
		public boolean isActive(){ return true; }
		public URL getDocumentBase(){ return base; }
		public URL getCodeBase(){ return base; }
		// param0 is "2" and every other parameter, param1 included, is "cut,0-0".
		public String getParameter(String n){ return n.equals("param0") ? "2" : "cut,0-0"; }
		public AppletContext getAppletContext(){ return null; }
		public void appletResize(int w, int h){}
	};
	run(() -> {
		// appletMode must be set before construction. init() then builds a 4-item option list.
		TetraTile.appletMode = 1;
		tt = new TetraTile();
		tt.setStub(stub);
		tt.init();
		JFrame f = new JFrame();
		f.add(tt);
		f.setSize(750, 450);
		f.setVisible(true);
	});
	waitPaint();
	assertEquals(4, tt.cbOp.getItemCount());
	// Loading asks for a number instead of a file. "0" reads cut0.dat under the code base, while
	// "1" lies outside 0-0 and the second dialog reports a read error.
	answer(() -> tt.cbOp.setSelectedIndex(3), "0");
	assertEquals("cut0.dat", tt.fname);
	assertEquals(4, tt.np[0]);
	assertEquals("入出力エラー", msg(answer(() -> tt.cbOp.setSelectedIndex(3), "1", OK), 1));
	tt.param1 = "abc,0-5,10-12,";
	// checkDataNum returns 0 when the number falls in a listed range (11 in 10-12) and 1 when it
	// does not (7).
	assertEquals(0, tt.checkDataNum("11"));
	assertEquals(1, tt.checkDataNum("7"));
}

// ***** rules *****
@Test
void cPointTellsHitsNearEndsAndMisses() throws Exception {
	start("0");
	// The two diagonals of a 10x10 square cross at (5, 5) with code 0. Code 1 means the second
	// segment starts on the first and code 2 means it ends there. A crossing beyond the segment,
	// or a parallel pair, gives -1.
	assertArrayEquals(new int[]{5, 5, 0}, tt.cPoint(0, 0, 10, 10, 0, 10, 10, 0));
	assertEquals(1, tt.cPoint(0, 0, 10, 10, 5, 5, 10, 0)[2]);
	assertEquals(2, tt.cPoint(0, 0, 10, 10, 0, 10, 5, 5)[2]);
	assertEquals(-1, tt.cPoint(0, 0, 10, 10, 10, 0, 6, 3)[2]);
	assertEquals(-1, tt.cPoint(0, 0, 10, 10, 20, 0, 30, 10)[2]);
}

@Test
void facesBySidesAndNearestOuterEdge() throws Exception {
	start("0");
	int[] in0 = px(0.1, 0.1);
	assertTrue(tt.inTriangle(0, 0, in0[0], in0[1]));
	assertFalse(tt.inTriangle(1, 0, in0[0], in0[1]));
	assertFalse(tt.inTriangle(0, 0, tt.x0, tt.y0-50));
	int[] in2 = px(0.0, -0.2);
	assertTrue(tt.inTriangle(0, 2, in2[0], in2[1]));
	int[] out = px(0.0, -0.35);
	assertFalse(tt.inTriangle(2, 2, out[0], out[1]));
	// inTriangleSurf names a face even for (0, -0.35), which lies outside triangle (2, 2).
	assertEquals(1, tt.inTriangleSurf(-0.1, 0.1));
	assertEquals(2, tt.inTriangleSurf(0.0, -0.35));
	assertEquals(0, tt.inTriangleSurf(0.3, 0.3));
}

@Test
void checkStatusKeepsEachCurvesFaceOrder() throws Exception {
	start("2");
	// checkStatus returns 0 to accept a point and 1 after showing a refusal dialog. On curve 2 the
	// order of accepted faces decides which follow-up points are refused.
	int[] r = new int[1];
	assertEquals("エリア外！", msg(answer(() -> r[0] = tt.checkStatus(0, 0.0, -0.2), OK), 0));
	assertEquals(1, r[0]);
	assertEquals(0, (int)ui(() -> tt.checkStatus(1, 0.15, 0.1)));
	assertEquals("入力点不正！", msg(answer(() -> r[0] = tt.checkStatus(1, 0.0, -0.2), OK), 0));
	assertEquals(1, r[0]);
	assertEquals(0, tt.ks1[1]);
	assertEquals(0, (int)ui(() -> tt.checkStatus(2, -0.1, 0.1)));
	answer(() -> r[0] = tt.checkStatus(2, 0.15, 0.1), OK);
	assertEquals(1, r[0]);
	assertEquals(0, (int)ui(() -> tt.checkStatus(2, 0.0, -0.2)));
	assertEquals(0, (int)ui(() -> tt.checkStatus(2, 0.15, 0.1)));
	answer(() -> r[0] = tt.checkStatus(2, -0.1, 0.1), OK);
	assertEquals(1, r[0]);
}

@Test
void samplingGivesTenStepsASegmentAndEndsOnTheEndpoint() throws Exception {
	start("0");
	run(click(px(0.08, 0.25), 1));
	run(click(px(0.05, 0.45), 1));
	// Three segments of 10 steps plus the endpoint give 31 samples, and the last sample is the
	// projected vertex qp1. With fewer than two points nothing is sampled.
	assertEquals(31, tt.nq[0]);
	assertArrayEquals(new int[]{tt.qp1[0], tt.qp1[1]}, tt.q[0][30]);
	run(() -> { tt.np[0] = 1; tt.calcCP(0); });
	assertEquals(0, tt.nq[0]);
}

// ***** helpers *****
static void run(Runnable r) throws Exception {
	// Blocks until r has run on the event thread, so the fields read afterwards are up to date.
	SwingUtilities.invokeAndWait(r);
}

static <T> T ui(Callable<T> c) throws Exception {
	FutureTask<T> f = new FutureTask<>(c);
	// The FutureTask carries c's result, or its exception wrapped by get(), back to the calling
	// thread.
	SwingUtilities.invokeAndWait(f);
	return f.get();
}

/** Starts the program with main and the mode, and waits until the first paint has set it up. */
void start(String mode) throws Exception {
	run(() -> TetraTile.main(new String[]{mode}));
	for(Frame f : Frame.getFrames())
		if(f.isShowing()) tt = (TetraTile)((JFrame)f).getContentPane().getComponent(0);
	// Frame lookup happens after main returns, on the test thread.
	waitPaint();
}

void waitPaint() throws Exception {
	while(!ui(() -> tt.startFlag == 1)) Thread.sleep(20);
	run(() -> {});
}

/** One inner point on each curve, inside its own face. */
void cut() throws Exception {
	run(click(px(0.08, 0.25), 1));
	run(() -> tt.rb1.doClick());
	run(click(px(-0.18, 0.1), 1));
	run(() -> tt.rb2.doClick());
	run(click(px(0.0, -0.17), 1));
}

/** Mode 0 with that cut, divided and unfolded. */
void expand() throws Exception {
	start("0");
	cut();
	run(() -> tt.btnArea.doClick());
	run(() -> tt.btnExpa.doClick());
}

/** Pixel of the flat view's model point (x, y). */
int[] px(double x, double y){
	// Truncation to int puts the pixel within one pixel of the exact point, hence the sf-sized
	// tolerances in the tests.
	return new int[]{tt.x0 + (int)(x/tt.sf), tt.y0 - (int)(y/tt.sf)};
}

static void ev(Component c, int id, int[] q, int button){
	// Click count 1 and no modifiers. button selects the mouse button (1 is left, 3 is right).
	c.dispatchEvent(new MouseEvent(c, id, 0, 0, q[0], q[1], 1, false, button));
}

Runnable click(int[] q, int button){
	return () -> {
		ev(tt.pC, MouseEvent.MOUSE_PRESSED, q, button);
		ev(tt.pC, MouseEvent.MOUSE_RELEASED, q, button);
		ev(tt.pC, MouseEvent.MOUSE_CLICKED, q, button);
	};
}

/**
 * A single drag event jumps straight from a to b.
 */
static Runnable drag(Component c, int[] a, int[] b){
	return () -> {
		ev(c, MouseEvent.MOUSE_PRESSED, a, 1);
		ev(c, MouseEvent.MOUSE_DRAGGED, b, 1);
		ev(c, MouseEvent.MOUSE_RELEASED, b, 1);
	};
}

static void wheel(Component c, int[] q, int rot) throws Exception {
	// Unit scroll of amount 1. The sign of rot gives the direction.
	run(() -> c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, 0, q[0], q[1],
		0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rot)));
}

/**
 * Runs act on the event thread and answers the dialogs it raises in turn: a File approves a file
 * chooser, a String is typed into an input dialog, an Integer presses that option. Returns them.
 */
static List<JComponent> answer(Runnable act, Object... replies) throws Exception {
	CountDownLatch done = new CountDownLatch(1);
	// invokeLater, not invokeAndWait: a modal dialog blocks inside act, and the test thread must
	// stay free to answer it.
	SwingUtilities.invokeLater(() -> {
		try{ act.run(); }finally{ done.countDown(); }
	});
	List<JComponent> seen = new ArrayList<>();
	for(Object r : replies){
		JComponent d;
		while((d = ui(TetraTileTest::dialog)) == null) Thread.sleep(20);
		seen.add(d);
		JComponent fd = d;
		run(() -> {
			if(fd instanceof JFileChooser){
				((JFileChooser)fd).setSelectedFile((File)r);
				((JFileChooser)fd).approveSelection();
				return;
			}
			JOptionPane op = (JOptionPane)fd;
			// An input dialog takes the typed value and then OK. An Integer reply is set directly
			// as the pressed option.
			if(r instanceof String) op.setInputValue(r);
			op.setValue(r instanceof String ? OK : r);
		});
	}
	// Waits until act has returned after the last reply.
	done.await();
	return seen;
}

static JComponent dialog(){
	for(Window w : Window.getWindows())
		if(w instanceof JDialog && w.isShowing())
			return (JComponent)((JDialog)w).getContentPane().getComponent(0);
	return null;
}

static Object msg(List<JComponent> l, int i){
	return ((JOptionPane)l.get(i)).getMessage();
}

/** Paints panel c into an image as the screen would. */
static BufferedImage shot(JComponent c) throws Exception {
	return ui(() -> {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Paints into an RGB image the size of c, so the pixels can be checked off screen.
		c.paint(bi.getGraphics());
		return bi;
	});
}

static int[] pixels(Image im) throws Exception {
	// Width and height of -1 grab the whole image, with every pixel forced into default ARGB ints.
	PixelGrabber pg = new PixelGrabber(im, 0, 0, -1, -1, true);
	pg.grabPixels();
	return (int[])pg.getPixels();
}

static boolean has(int[] px, Color c){
	// Pixels with zero alpha are skipped, and the RGB bits must match exactly.
	for(int p : px) if(p>>>24 != 0 && (p&0xffffff) == (c.getRGB()&0xffffff)) return true;
	return false;
}
}
