/*
 * Lets the user draw three cut curves across the side faces of a regular tetrahedron seen from
 * above, colours the regions they bound, unfolds the coloured surface into a triangular net, and
 * lays out copies of the unfolded piece that can be dragged, turned and zoomed. Mouse edits change
 * the input points in p for the cut chosen by pMode. calcCP turns them into Bezier handles q1/q2,
 * and calcCPdiv samples them into screen polylines q. calcA fills polygons built from q into an
 * image and grabs its pixels into pxa. calcE copies triangles of pxa onto the net through henkan,
 * into imgE and the shared buffer pxT, and calcT makes coloured tile images from pxT. pMode runs
 * from 0 to 5 and the buttons keep that order: the net needs pMode 3 or more and tiling needs 4 or
 * more. Screen geometry fields (w1, h1, x0, y0, qp0 to qp3) are refreshed during painting, and the
 * calculations read them afterwards.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Runs either inside a browser (appletMode 1, settings read from applet parameters) or from main
 * (appletMode 0). All state lives in instance fields shared by the paint code, the mouse handlers
 * and the calculations.
 */
public class TetraTile extends JApplet {
static String version = "[Ver 1.6]";
/**
 * main sets this to 0 before building the panel, so init does not call getParameter.
 */
static int appletMode = 1;
/**
 * Selects the variant: 1 loads fixed data and disables editing, 2 turns on the face-order checks
 * in checkStatus and the extra net triangles, 3 turns on crossing analysis, and 5 hides the
 * drawing panel and only tiles.
 */
static int param0 = 0;
/**
 * The first three characters become the data file prefix. From index 4 on, checkDataNum reads
 * comma-separated lo-hi ranges, and the appended comma closes the last range.
 */
String param1 = "";
TetraTile pf = this;
/**
 * setInit needs h1 and dy, which only exist after the first pC paint, so paintC runs it once and
 * then sets this flag.
 */
int startFlag = 0;

	// ***** 全体エリア  *********************************
JPanel pN = new JPanel();
JRadioButton rbL = new JRadioButton("直　線");
JRadioButton rbC = new JRadioButton("曲　線", true);
JRadioButton rb0 = new JRadioButton("0-1間ｶｯﾄ", true);
JRadioButton rb1 = new JRadioButton("1-2間ｶｯﾄ", true);
JRadioButton rb2 = new JRadioButton("2-3間ｶｯﾄ", true);
JButton btnArea = new JButton("ｴﾘｱ分割");
JButton btnExpa = new JButton("平面展開");
JButton btnTile = new JButton("ﾀｲﾙ張り");
JButton btnClear = new JButton("クリア");
JLabel  labNT   = new JLabel("ピースの数", SwingConstants.CENTER);
/**
 * Entries line up with NTlist by index; the selected index picks NT.
 */
Object item1[] = new Object[]{"３","４","５","６","８","１０","２０"};
int NTlist[] = new int[]{3, 4, 5, 6, 8, 10, 20};
JComboBox cbNT = new JComboBox<Object>(item1);
JLabel  labDA   = new JLabel("回転角の増分", SwingConstants.CENTER);
Object item2[] = new Object[]{"１°","５°","１５°","３０°","４５°"};
int DAlist[] = new int[]{1, 5, 15, 30, 45};
JComboBox cbDA = new JComboBox<Object>(item2);
JLabel  labOp   = new JLabel("option", SwingConstants.CENTER);
/**
 * Index 1 toggles the grab circles, 2 toggles the net outlines, 3 loads and 4 saves. The save
 * entry is removed in applet mode.
 */
Object item3[] = new Object[]{"", "cir", "tri", "load", "save"};
JComboBox cbOp = new JComboBox<Object>(item3);

	// ***** C  *******************************************
JPanel pCE = new JPanel();
JPanel pC, pE;
int w1, h1, x0, y0, dx, dy;
int xpos, ypos;
/**
 * Height of an equilateral triangle with unit side.
 */
double h = Math.sqrt(3.0)/2;
/**
 * p0 to p3 are the vertices of a regular tetrahedron with unit edge. p1, p2 and p3 form the base
 * around the origin (p2 to p3 has dx 1, p1 to p2 has dx 0.5 and dy √3/2, so both edges are 1). p0
 * is the apex at height √(2/3), and its top view is the origin, so the side faces appear as 0-3-1,
 * 0-1-2 and 0-2-3.
 */
double p0[] = new double[]{0.0, 0.0, Math.sqrt(2.0/3.0)};
double p1[] = new double[]{0.0, 1.0/Math.sqrt(3.0), 0.0};
double p2[] = new double[]{-0.5, -1.0/Math.sqrt(3.0)/2.0, 0.0};
double p3[] = new double[]{0.5, -1.0/Math.sqrt(3.0)/2.0, 0.0};
/**
 * Pixel positions of the four vertices in pC's top view; paintC refreshes them on every paint.
 */
int qp0[] = new int[2];
int qp1[] = new int[2];
int qp2[] = new int[2];
int qp3[] = new int[2];
/**
 * Model units per pixel, set by getsf; model to pixel is x0 + x/sf and y0 - y/sf.
 */
double sf = 1.0;

	// ***** C1 画面設定＆２次元  *************************
int NA = 11;
int NMAX = 50;	//入力点バッファー
int NCMAX = 20;	//交点バッファー
/**
 * Samples per Bezier segment: a cut with np points yields (np-1)*10+1 samples, because only the
 * last segment keeps its end point.
 */
int ndiv = 10;
/**
 * Input point count per cut. p[k][0] and p[k][np-1] are the fixed end vertices; only the points
 * between them can be added, moved or deleted.
 */
int np[] = new int[4];
/**
 * Per-cut state for checkStatus: ks1 holds the face of the last accepted point and ks0 the region
 * stage. setInit starts both at the cut index.
 */
int ks0[] = new int[3];	//ｶｯﾄ形状の状態
int ks1[] = new int[3];
/**
 * Sample counts for q; q[3] holds the joined path built by calcA3q13. ncq counts the crossings
 * stored in cq.
 */
int nq[] = new int[4];
int ncq[] = new int[4];
/**
 * One spare row, because addP writes index np before np grows and calcCPdiv reads p[k+1] before it
 * checks for the last point.
 */
double p[][][] = new double[3][NMAX+1][2];
/**
 * Room for three full cuts, since q[3] joins all of them.
 */
int q[][][] = new int[4][NMAX*ndiv*3][2];
/**
 * Each row holds the crossing pixel x and y, the segment index, the plane from calcA3b, and the
 * edge code (1 to 3, plus 10 or 20 when the crossing is near an end of that edge).
 */
int cq[][][] = new int[4][NCMAX*3][5];
/**
 * lMode 0 draws straight segments and 1 draws curves. pMode 0 to 2 edits that cut, 3 shows areas,
 * 4 shows the net and 5 tiles.
 */
int lMode = 1, pMode = 0;
double[] psave = new double[2];
/**
 * Index of the point being dragged, or -1; end points are never chosen.
 */
int kP = -1;
/**
 * Counts calcE runs since the last calcA; its value mod 3 picks the net colouring.
 */
int kE;
/**
 * Inner Bezier handles of each segment, in model units.
 */
double q1[][][] = new double[3][NMAX][2];
double q2[][][] = new double[3][NMAX][2];
double p1x, p1y;
double p2x, p2y;
double p3x, p3y;
double q1x, q1y;
double q2x, q2y;
/**
 * Entries 0 to 2 are the closed curves of the cuts; entries 3 to 5 are cuts closed through a
 * vertex.
 */
Polygon[] poly = new Polygon[NA];

	// ***** C2 画面設定＆３次元  *************************
int w00, h00, x00, y00, dx00, dy00;
/**
 * Projected vertices in the small 3D view at the top left of pC.
 */
int qp00[] = new int[2];
int qp01[] = new int[2];
int qp02[] = new int[2];
int qp03[] = new int[2];
/**
 * View azimuth and elevation in degrees.
 */
int alpha = -45, beta = 35;
double sf0 = 1.0;
/**
 * View basis from setSC3; the screen x and y of a point are its dot products with ex and ey.
 */
double[] ex = new double[3];
double[] ey = new double[3];
double[] ez = new double[3];

	// ***** E  *******************************************
int w2, h2, x02, y02, dx2, dy2;
/**
 * bx and by are the net grid unit in pixels. cx, cy is the tile pivot and r2 is the radius of its
 * grab circle.
 */
int bx, by, cx, cy, r2;
/**
 * Lowest grid column and row of each net triangle, set by paintEsub and used by henkanE as the
 * image origin.
 */
int[] umin = new int[NA+1];
int[] vmin = new int[NA+1];
/**
 * Grid corners (column, row) of each net triangle; the pixel is x02+column*bx, y02+row*by. For
 * example e1 spans columns 1 to 3 with its third corner one row lower, so it is 2bx wide and by
 * high.
 */
int e0[][] = new int[][]{{5, 1}, {6, 0}, {7, 1}};
int e1[][] = new int[][]{{1, 1}, {3, 1}, {2, 2}};
int e2[][] = new int[][]{{3, 3}, {2, 2}, {4, 2}};
int e3[][] = new int[][]{{5, 1}, {4, 2}, {3, 1}};
int e4[][] = new int[][]{{5, 1}, {7, 1}, {6, 2}};
int e5[][] = new int[][]{{5, 1}, {6, 2}, {4, 2}};
int e6[][] = new int[][]{{1, 1}, {2, 0}, {3, 1}};
int e7[][] = new int[][]{{1, 1}, {2, 2}, {0, 2}};
int e8[][] = new int[][]{{3, 3}, {1, 3}, {2, 2}};
int e9[][] = new int[][]{{3, 3}, {4, 2}, {5, 3}};
int e10[][] = new int[][]{{5, 1}, {3, 1}, {4, 0}};
int ee[][] = new int[][]{{3, 1}, {2, 2}, {4, 2}};

	// ***** T  *******************************************
int NTMAX = 20, NT = 4;
/**
 * Tile offsets in unscaled units, angles in degrees, and the transforms built by setAffine.
 */
double[] xT = new double[NTMAX];
double[] yT = new double[NTMAX];
double[] aT = new double[NTMAX];
AffineTransform[] afnT = new AffineTransform[NTMAX];
/**
 * Tiling zoom, kept between 0.1 and 5.0 by mousePETw.
 */
double sf2 = 0.5;
int delta = 15;	//rotation
int kT = -1;

	// ***** reflection  **********************************
int cirFlag = 1, triFlag = 1;
String curDir = "./data";
String fname = "";

	// ***** Image  ***************************************
Image img = null;
/**
 * img3 holds the three side faces in the 3D view, imgE the net triangles, and imgT the tiles.
 */
Image[] img3 = new Image[3];
Image[] imgE = new Image[NA+1];
Image[] imgT = new Image[NTMAX];
/**
 * pxa holds the grabbed area pixels (width pgw); pxb is the per-call destination of henkan; pxT
 * gathers every net triangle at pgwT by pghT.
 */
int[] pxa, pxb, pxT;
int pgw, pgh, pgw3, pgh3, pgwE, pghE, pgwT, pghT;
/**
 * Alpha used for tile pixels, out of 255.
 */
int aBit = 204;
/**
 * Off-screen target that lets paintE run the pC painting when pC is not shown (param0 5).
 */
Image offiC;
Graphics offgC;

	// ***** colors  **************************************
Color[] col = new Color[]{
		Color.orange, Color.magenta, Color.green, Color.gray, Color.cyan, Color.yellow, 
		Color.red, Color.blue, Color.pink, new Color(0xCCCCCC), Color.red, Color.orange,
};
Color colRb1 = new Color(0xCCFFCC);
Color colRb2 = new Color(0xFFCCFF);
DecimalFormat df3 = new DecimalFormat("0.000");
Border border1 = BorderFactory.createLineBorder(Color.green, 1);
Border border2 = BorderFactory.createLineBorder(Color.orange, 1);


public static void main(String args[]){
	JFrame myf;
	appletMode = 0;
	// A non-numeric argument throws NumberFormatException before the window is built.
	if(args.length > 0) param0 = Integer.parseInt(args[0]);
	if(param0 == 5) myf = new JFrame("TetraTile: タイル敷き詰めゲーム "+version);
	else	myf = new JFrame("TetraTile: 秋山の４面体タイル定理 "+version);
	myf.setResizable(false);
	// Outside a browser nothing calls init, so the string constructor does it; the browser uses
	// the no-arg constructor and calls init itself.
	myf.getContentPane().add(new TetraTile("Win"));
	myf.setSize(750,450);
	myf.setVisible(true);
	myf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
}

public TetraTile(){}

public TetraTile(String t){
	init();
}

// ******************************************************************
// **** init  *******************************************************
// ******************************************************************
public void init(){
	// getParameter only works inside a browser, so this branch is limited to applet mode.
	if(appletMode == 1){
		param0 = Integer.parseInt(getParameter("param0"));
		param1= getParameter("param1") + ",";
		System.out.println("param0=" + param0 + "  param1=" + param1);
	}
	Container cp = getContentPane();
	cp.setLayout(new BorderLayout());
	// In the full layout each row has 8 cells and the NT, angle and option labels sit directly
	// above their combo boxes. With param0 5 the editing controls are skipped, leaving 4 per row.
	pN.setLayout(new GridLayout(2, 8));
	if(param0 == 5) pN.setLayout(new GridLayout(2, 4));
	// group holds the line/curve choice and group1 selects which cut is edited.
	ButtonGroup group = new ButtonGroup();
	ButtonGroup group1 = new ButtonGroup();
	pN.add(rbL);
	group.add(rbL);
	rbL.setBackground(colRb1);
	if(param0 != 5)	{
	pN.add (rb0);
	group1.add(rb0);
	rb0.setBackground(colRb2);
	pN.add (rb2);
	group1.add(rb2);
	rb2.setBackground(colRb2);
	pN.add (btnArea);
	pN.add (btnExpa);
	}
	pN.add (labNT);
	labNT.setBorder(border1);
	pN.add(labDA);
	labDA.setBorder(border1);
	pN.add(labOp);
	labOp.setBorder(border1);
	if(param0<2) labOp.setEnabled(false);
	pN.add(rbC);
	group.add(rbC);
	rbC.setBackground(colRb1);
	if(param0 != 5)	{
	pN.add (rb1);
	group1.add(rb1);
	rb1.setBackground(colRb2);
	pN.add (btnClear);
	btnClear.setBackground(colRb2);
	pN.add(new JLabel());
	pN.add(btnTile);
	}
	pN.add(cbNT);
	pN.add(cbDA);
	pN.add(cbOp);
	if(appletMode == 1) cbOp.removeItemAt(4);
	if(param0<2) cbOp.setEnabled(false);
	cp.add(pN, BorderLayout.NORTH);

	pCE.setLayout(new GridLayout(1, 2));
	// The geometry is recomputed on every paint so it follows resizing. y0 sits two-thirds down
	// the inner height because the base centroid is at the origin; for h1=400, dy=40, so
	// y0=40+320*2/3=253.
	pC = new JPanel(){
		public void paint(Graphics g){
			super.paint(g);
			w1 = getWidth();
			h1 = getHeight();
			dx = w1/10;
			dy = h1/10;
			x0 = w1/2;
			y0 = dy+(h1-2*dy)*2/3;
			paintC(g);
		}
	};
	if(param0 != 5) pCE.add (pC);
	// Margins are a twentieth of the pane; the net grid starts at x02, y02.
	pE = new JPanel(){
		public void paint(Graphics g){
			super.paint(g);
			w2 = getWidth();
			h2 = getHeight();
			dx2 = w2/20;
			dy2 = h2/20;
			x02 = dx2;
			y02 = dy2;
			paintE(g);
		}
	};
	pCE.add (pE);
	cp.add(pCE);

// Net and tiling run only once the previous stage is reached. Choosing a cut radio button sets
// pMode back to editing, which leaves any later stage.
ActionListener ls = new ActionListener() {
  public void actionPerformed(ActionEvent e){
    Object obj = e.getSource();
    if(obj == btnArea){
	  pMode = 3;
      calcA(1);
    }else if(obj == btnExpa && pMode >= 3){
	  pMode = 4;
      calcE();
    }else if(obj == btnTile && pMode>= 4){
	  pMode = 5;
      calcT();
    }else if(obj == btnClear){
      calcA(0);
    }else if(obj == rbL){
      setLineMode(0);
    }else if(obj == rbC){
      setLineMode(1);
    }else if(obj == rb0){
      pMode = 0;
    }else if(obj == rb1){
      pMode = 1;
    }else if(obj == rb2){
      pMode = 2;
	}
	// Every action refreshes button states, since pMode may have changed.
	setDisable();
    repaint();
  }
};
	btnArea.addActionListener (ls);
	btnExpa.addActionListener (ls);
	btnTile.addActionListener (ls);
	btnClear.addActionListener(ls);
	rbL.addActionListener (ls);
	rbC.addActionListener (ls);
	rb0.addActionListener (ls);
	rb1.addActionListener (ls);
	rb2.addActionListener (ls);
ItemListener lsComb = new ItemListener() {
  public void itemStateChanged(ItemEvent itemEvent){
    // A combo change also fires a DESELECTED event for the old item; only the selection is acted
    // on.
    if(itemEvent.getStateChange() == ItemEvent.DESELECTED) return;
    Object obj = itemEvent.getSource();
    if(obj == cbNT) NT = NTlist[cbNT.getSelectedIndex()];
    if(obj == cbDA) delta = DAlist[cbDA.getSelectedIndex()];
    if(obj == cbOp) procOpt(cbOp.getSelectedIndex());
    repaint();
  }
};
	cbNT.addItemListener(lsComb);
	cbDA.addItemListener(lsComb);
	cbOp.addItemListener(lsComb);

	pC.addMouseListener(new MouseAdapter(){
	public void mousePressed(MouseEvent e){
		moveP(0, e);
	}
	public void mouseReleased(MouseEvent e){
		moveP(2, e);
	}
	// A left click appends a point and a right click deletes the nearest interior point. Nothing
	// can be edited after the areas are built, or in param0 1.
	public void mouseClicked(MouseEvent e){
		if(pMode >= 3 || param0 == 1) return;
		getsf();
		xpos = e.getX();
		ypos = e.getY();
		// Pixel to model units, with y flipped so up is positive.
		double px = (xpos-x0) * sf;
		double py = -(ypos-y0) * sf;
		// The point must fall strictly inside the face of the current cut, or inside the base
		// triangle when param0 is 2 or more.
		if(!inTriangle(pMode, param0, xpos, ypos)){
			errMes(0);
			return;
		}
		if(e.getButton()!= MouseEvent.BUTTON3){
			if(np[pMode] >= NMAX) errMes(1);
			else addP(px, py);
		}else{
			// A cut needs at least two points; delP also never removes the end points.
			if(np[pMode] < 2) return;
			delP(px, py);
		}
		repaint();
	}
}); //MouseListener
	pC.addMouseMotionListener(new MouseMotionAdapter(){
	public void mouseDragged(MouseEvent e){
		moveP(1, e);
	}
});  //MouseMotionListener
	pC.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
	public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
		xpos = e.getX();
		ypos = e.getY();
		// The wheel only turns the 3D view when the pointer is inside its w00 by h00 box.
		if(xpos >= w00 || ypos >= h00) return;
		mousePC3Dw(e);
	}
}); //MouseWheelListener
	pE.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
	public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
		if(pMode == 5) mousePETw(e);
	}
}); //MouseWheelListener
	pE.addMouseListener(new MouseAdapter(){
	public void mousePressed(MouseEvent e){
		if(pMode == 5) mousePETp(e);
	}
	// Releasing ends the tile selection, so the next drag moves every tile unless a tile is
	// grabbed again.
	public void mouseReleased(MouseEvent e){
		kT = -1;
	}
}); //MouseListener
	pE.addMouseMotionListener(new MouseMotionAdapter(){
	public void mouseDragged(MouseEvent e){
		if(pMode == 5) mousePETd(e);
	}
});  //MouseMotionListener

	// These selections fire the item listener, setting NT to 4 and delta to 15.
	cbNT.setSelectedIndex(1);
	cbDA.setSelectedIndex(2);
	setDisable();
	pN.setBorder(border2);
	pC.setBorder(border2);
	pE.setBorder(border2);
	repaint();
}

// ******************************************************************
// **** C  **********************************************************
// ******************************************************************
public void addP(double px, double py){
	// Under param0 2 a point that breaks the face order is refused.
	if(checkStatus(pMode, px, py) == 1) return;
	// The new point goes in just before the end vertex. With np=2, p[1] is copied to p[2], the
	// click becomes p[1], and np becomes 3.
	for(int i=0;i<2;i++) p[pMode][np[pMode]][i] = 
		p[pMode][np[pMode]-1][i];
	p[pMode][np[pMode]-1][0] = px;
	p[pMode][np[pMode]-1][1] = py;
	np[pMode]++;
	calcCP(pMode);
	// The parenthesis check adds the marker only once.
	if(!fname.equals("") && fname.indexOf("(") < 0)
		fname += "(modified)";
}

/**
 * fg 0 clears everything after confirmation; any other value builds the coloured area image.
 */
public void calcA(int fg){
int n;
	if(fg == 0){	//Reset
		Toolkit.getDefaultToolkit().beep();
		int option = JOptionPane.showConfirmDialog(pf,
			"全データをクリアしますか",
			"クリア",
			JOptionPane.YES_NO_OPTION,
			JOptionPane.PLAIN_MESSAGE);
		// Only the Yes button resets; No or closing the dialog cancels.
		if(option != JOptionPane.YES_OPTION) return;
		setInit();
		return;
	}
	// Resampling first makes q match the current sf and line mode.
	for(int k=0;k<3;k++) calcCP(k);
	if(param0 == 3){
		calcA3a();
		calcA3b();
	}
	int[] xl = new int[NMAX*ndiv*3];
	int[] yl = new int[NMAX*ndiv*3];
	// Each polygon is closed implicitly from the last sample back to the first vertex of its cut.
	for(int k=0;k<3;k++){
		for(int j=0;j<nq[k];j++){
			xl[j] = q[k][j][0];
			yl[j] = q[k][j][1];
			poly[k] = new Polygon(xl, yl, nq[k]);
		}
	}
	n = 0;
	// Cut 0 runs from vertex 0 to 1; adding vertex 3 closes it across face 0-3-1.
	for(int k=0;k<nq[0];k++){
		xl[n] = q[0][k][0];
		yl[n] = q[0][k][1];
		n++;
	}
	xl[n] = qp3[0];
	yl[n] = qp3[1];
	n++;
	poly[3] = new Polygon(xl, yl, n);
	n = 0;
	// Cuts 1 and 2 are closed through vertex 0 instead.
	for(int k=0;k<nq[1];k++){
		xl[n] = q[1][k][0];
		yl[n] = q[1][k][1];
		n++;
	}
	xl[n] = x0;
	yl[n] = y0;
	n++;
	poly[4] = new Polygon(xl, yl, n);
	n = 0;
	for(int k=0;k<nq[2];k++){
		xl[n] = q[2][k][0];
		yl[n] = q[2][k][1];
		n++;
	}
	xl[n] = x0;
	yl[n] = y0;
	n++;
	poly[5] = new Polygon(xl, yl, n);
	// A self-crossing cut path stops the build before the image is made.
	if(checkCross() > 0) return;

	// The image has pC's size; with param0 5 it comes from pE because pC is not shown.
	if(param0 != 5) img = pC.createImage(w1, h1);
	else img = pE.createImage(w1, h1);
	Graphics2D g2d = (Graphics2D)img.getGraphics();
	// Polygons 3 to 5 are filled first so the cut regions 0 to 2 paint over them.
	for(int k=3;k<6;k++){
		g2d.setPaint(col[k]);
		g2d.fill(poly[k]);
	}
	for(int k=0;k<3;k++){
		g2d.setPaint(col[k]);
		g2d.fill(poly[k]);
	}

  	// Edge 0-1 is drawn in white over the fill, so its pixels take none of the region colours.
  	Shape shape = new Line2D.Double(qp0[0], qp0[1], qp1[0], qp1[1]);
	g2d.setPaint(Color.WHITE);
  	g2d.draw(shape);
	// forceRGB true returns ARGB ints; henkan reads them as pxa with row length pgw.
	PixelGrabber pg = new PixelGrabber(img, 0, 0, img.getWidth(this), img.getHeight(this), true);
	try {
		pg.grabPixels();
	} catch (InterruptedException e) {}
    pxa = (int[])pg.getPixels();
    pgw = pg.getWidth();
    pgh = pg.getHeight();
	// kE restarts so the next net uses the distinct-colour scheme.
	kE = 0;
	triFlag = 1;
}

/**
 * Finds where each path's samples cross the edges 0-1, 0-2 and 0-3 and records them in cq.
 */
public void calcA3a(){
	int[] q0 = new int[3];
	int[] q1 = new int[3];
	int[] iv;

// **** prepare q3
	calcA3q13();

// intersection points
	for(int k=0;k<4;k++){
		ncq[k] = 0;
		boolean vFlg = false;
		// The last sample has no following segment, so the scan stops one short.
		for(int i=0;i<nq[k]-1;i++){
			// The check runs before storing, so a full buffer ends the scan with a message.
			if(ncq[k] == NCMAX*3){
				errMes(2);
				return;
			}
			// The segment after a hit is skipped, so a crossing that lands on a shared sample is
			// not counted twice.
			if(vFlg){
				vFlg = false;
				continue;
			}
			q0[0] = q[k][i][0];
			q0[1] = q[k][i][1];
			q1[0] = q[k][i+1][0];
			q1[1] = q[k][i+1][1];
		// Code = edge + 10*end flag. Hitting edge 0-2 near vertex 2 stores 2+2*10=22; near vertex
		// 0 it stores 12.
		iv = cPoint(q0[0], q0[1], q1[0], q1[1], qp0[0], qp0[1], qp1[0], qp1[1]);
			if(iv[2] >= 0){
				for(int j=0;j<2;j++) cq[k][ncq[k]][j] = iv[j];
				cq[k][ncq[k]][2] = i;
				cq[k][ncq[k]][4] = 1+iv[2]*10;
				ncq[k]++;
				vFlg = true;
				continue;
			}
		iv = cPoint(q0[0], q0[1], q1[0], q1[1], qp0[0], qp0[1], qp2[0], qp2[1]);
			if(iv[2] >= 0){
				for(int j=0;j<2;j++) cq[k][ncq[k]][j] = iv[j];
				cq[k][ncq[k]][2] = i;
				cq[k][ncq[k]][4] = 2+iv[2]*10;
				ncq[k]++;
				vFlg = true;
				continue;
			}
		iv = cPoint(q0[0], q0[1], q1[0], q1[1], qp0[0], qp0[1], qp3[0], qp3[1]);
			if(iv[2] >= 0){
				for(int j=0;j<2;j++) cq[k][ncq[k]][j] = iv[j];
				cq[k][ncq[k]][2] = i;
				cq[k][ncq[k]][4] = 3+iv[2]*10;
				ncq[k]++;
				vFlg = true;
				continue;
			}
		}
	}
}

/**
 * Joins the three sampled cuts into q[3] and skips each later cut's first sample, which repeats
 * the previous cut's last one.
 */
public void calcA3q13(){
	int n = 0;
	// Here q[0] goes in reversed, then again forward from its second sample. With 11 samples per
	// cut that is 11+10+10+10=41 points; the other branch gives 31.
	if(param0 == 3){	//q[0]を逆順に追加
		for(int m=0;m<nq[0];m++){
			for(int j=0;j<2;j++) q[3][n][j] = q[0][nq[0]-1-m][j];
			n++;
		}
	}else{
		for(int j=0;j<2;j++) q[3][n][j] = q[0][0][j];
		n++;
	}
	for(int m=1;m<nq[0];m++){
		for(int j=0;j<2;j++) q[3][n][j] = q[0][m][j];
		n++;
	}
	for(int m=1;m<nq[1];m++){
		for(int j=0;j<2;j++) q[3][n][j] = q[1][m][j];
		n++;
	}
	for(int m=1;m<nq[2];m++){
		for(int j=0;j<2;j++) q[3][n][j] = q[2][m][j];
		n++;
	}
	nq[3] = n;
	System.out.println("nq = "+nq[0]+", "+nq[1]+", "+nq[2]+", "+nq[3]);
}

/**
 * Walks the crossings of each path and labels each with a plane number, kept in cq[..][3]. cline
 * carries over from one path to the next.
 */
public void calcA3b(){
	int n, cline = 0, cplane = 0;
	// Row = current plane, column = edge crossed minus one; for example plane 0 crossing edge 0-1
	// moves to cTable[0][0]=1.
	int[][] cTable = new int[][]{{1, -1, 2}, {0, 2, -1}, {-1, 1, 0}};

	for(int i=0;i<4;i++){
		if(ncq[i] == 0) continue;
		System.out.println("\n"+"k="+i);
		System.out.print("  isurf= ");
	// intersections on same line
		for(int j=0;j<ncq[i]-1;j++){
			n = cq[i][j][4];
			// A crossing near an edge end cannot tell which side it passes to, so the plane is
			// taken from the face containing the sample two steps past the crossing segment.
			if(n < 10){
				cline = cTable[cline][n-1];
			}else{
				n = cq[i][j][2]+2;
				cline = inTriangleSurf(q[i][n][0], q[i][n][1]);
			}
			// The last crossing of each path is not labelled, since j stops at ncq-2.
			cplane = cline;
			cq[i][j][3] = cplane;
			System.out.print(cplane+", ");
		}
	}
}

/**
 * Maps each side face from the top view onto its place in the 3D view, filling img3.
 */
public void calcC3D(){
	henkanC3D(0, qp0, qp3, qp1, qp00, qp03, qp01);
	henkanC3D(1, qp0, qp1, qp2, qp00, qp01, qp02);
	henkanC3D(2, qp0, qp2, qp3, qp00, qp02, qp03);
}

/**
 * Builds the two inner handles of every segment, then resamples.
 */
public void calcCP(int fg){
	for(int i=0;i<np[fg]-1;i++){
	// Straight mode, or a cut of only two points, puts the handles at the chord thirds, which
	// gives a straight segment.
	if(lMode==0 || np[fg] == 2){	//line
		for(int j=0;j<2;j++){
			q1[fg][i][j] = (2*p[fg][i][j]+p[fg][i+1][j]) / 3;
			q2[fg][i][j] = (  p[fg][i][j]+p[fg][i+1][j]*2) / 3;
		}
	}else{	//curve
		// The first segment leaves its start point along the chord.
		if(i == 0){
			for(int j=0;j<2;j++)
				q1[fg][i][j] = (2*p[fg][i][j]+p[fg][i+1][j])/3;
		}else{
			p1x = p[fg][i-1][0];
			p2x = p[fg][i][0];
			p3x = p[fg][i+1][0];
			p1y = p[fg][i-1][1];
			p2y = p[fg][i][1];
			p3y = p[fg][i+1][1];
			// At an inner point the tangent is parallel to the line from the previous to the next
			// point, and the handle length is a third of the following segment. For (0,0), (1,1),
			// (2,0): l1=√2, l2=2, v=(1,0), so q1=(1.471, 1).
			double l1 = Math.sqrt((p3x-p2x)*(p3x-p2x)
				+ (p3y-p2y)*(p3y-p2y));
			double l2 = Math.sqrt((p3x-p1x)*(p3x-p1x)
				+ (p3y-p1y)*(p3y-p1y));
			double vx = (p3x-p1x) / l2;
			double vy = (p3y-p1y) / l2;
			q1[fg][i][0] = p2x + vx*l1/3;
			q1[fg][i][1] = p2y + vy*l1/3;
		}
		// The incoming handle at p[i+1] uses the same rule with the previous segment's length, so
		// both handles at a point are collinear and the curve is smooth there.
		if(i < np[fg]-2){
			p1x = p[fg][i][0];
			p2x = p[fg][i+1][0];
			p3x = p[fg][i+2][0];
			p1y = p[fg][i][1];
			p2y = p[fg][i+1][1];
			p3y = p[fg][i+2][1];
			double l1 = Math.sqrt((p2x-p1x)*(p2x-p1x)
				+ (p2y-p1y)*(p2y-p1y));
			double l2 = Math.sqrt((p3x-p1x)*(p3x-p1x)
				+ (p3y-p1y)*(p3y-p1y));
			double vx = (p3x-p1x) / l2;
			double vy = (p3y-p1y) / l2;
			q2[fg][i][0] = p2x - vx*l1/3;
			q2[fg][i][1] = p2y - vy*l1/3;
		}else{
			for(int j=0;j<2;j++)
				q2[fg][i][j] = (p[fg][i][j]+2*p[fg][i+1][j])/3;
		}
	}//if
	}//for
	calcCPdiv(fg);
}

/**
 * Samples each cubic Bezier segment in ndiv steps and stores truncated pixel coordinates in q[fg].
 */
public void calcCPdiv(int fg){
	int n0;
	int n = 0;
	for(int k=0;k<np[fg];k++){
		p1x = p[fg][k][0];
		p1y = p[fg][k][1];
		// p[k+1] is read before the break below, which relies on the spare row of p.
		p2x = p[fg][k+1][0];
		p2y = p[fg][k+1][1];
		q1x = q1[fg][k][0];
		q2x = q2[fg][k][0];
		q1y = q1[fg][k][1];
		q2y = q2[fg][k][1];
		int xx = x0+(int)(p1x/sf);
		int yy = y0-(int)(p1y/sf);
// np=2の場合を考慮
		if(np[fg] < 2 || k == np[fg]-1) break;
		n0 = ndiv;
		// Only the last segment also emits s=1, so the curve ends exactly on the end vertex and
		// shared points appear once.
		if(k == np[fg]-2) n0++;
		for(int j=0;j<n0;j++){  //j==ndivのとき次の点になる
			// j/ndiv runs 0, 0.1, …, 0.9 (and 1.0 on the last segment) through the Bernstein
			// weights.
			double ss = j/(double)ndiv;
			double ss1 = 1.0-ss;
			double ssp = p1x * ss1*ss1*ss1
					+ q1x * 3*ss1*ss1*ss
					+ q2x * 3*ss1*ss*ss
					+ p2x * ss*ss*ss;
			double ssq = p1y * ss1*ss1*ss1
					+ q1y * 3*ss1*ss1*ss
					+ q2y * 3*ss1*ss*ss
					+ p2y * ss*ss*ss;
			xx = x0+(int)(ssp/sf);
			yy = y0-(int)(ssq/sf);
			q[fg][n][0] = xx;
			q[fg][n][1] = yy;
			n++;
		}
	}//for k
	nq[fg] = n;
}

/**
 * Paints every net triangle from the area image into imgE and into pxT, then refreshes the 3D view
 * and the outline toggle.
 */
public void calcE(){
	// A fresh pxT means the tile image holds only this run's triangles.
	pxT = new int[pgwT*pghT];
	henkanE(0, qp0, qp3, qp1, e0);
	henkanE(1, qp0, qp1, qp2, e1);
	henkanE(2, qp0, qp2, qp3, e2);
	// Net triangle 3 takes its source from vertex 0 and vertices 3 and 1, each shifted in by one
	// pixel.
	int[] qa = new int[]{qp1[0], qp1[1]+1};  //面に出ないようずらす
	int[] qb = new int[]{qp3[0]-1, qp3[1]};
	henkanE(3, qp0, qb, qa, e3);
	henkanE(4, qp0, qp1, qp2, e4);
	henkanE(5, qp0, qp2, qp3, e5);
	if(param0 >= 2){
		henkanE(6, qp0, qp3, qp1, e6);
		henkanE(7, qp0, qp2, qp3, e7);
		henkanE(8, qp0, qp1, qp2, e8);
		henkanE(9, qp0, qp3, qp1, e9);
		henkanE(10, qp0, qp1, qp2, e10);
	}
 	// The base triangle 1-2-3 has no source colour, so henkan fills it solid.
 	henkanE(11, qp1, qp2, qp3, ee);
	calcC3D();
	// kE 0 gives distinct colours with outlines, 1 gives one colour with outlines, and 2 gives one
	// colour without outlines; then the cycle repeats.
	triFlag = 1;
	if(kE % 3 == 2) triFlag = 0;
	kE++;
}

/**
 * Builds NTMAX tile images from pxT, so changing NT needs no rebuild, and places them.
 */
public void calcT(){
	int ir;

	// Tile 0 keeps pxT's own colours.
	MemoryImageSource mis = new MemoryImageSource(pgwT, pghT, pxT, 0, pgwT);
	imgT[0] = createImage (mis);
	xT[0] = yT[0] = aT[0] = 0;
	sf2 = 0.5;
	for(int i=1;i<NTMAX;i++){	//cyclic
		// Every other tile turns every non-zero pixel into one palette colour at alpha aBit;
		// i%col.length reuses the 12 colours.
		ir = aBit << 24 | col[i%col.length].getRGB()&0xffffff;
		int[] pxq = new int[pgwT*pghT];
		for(int j=0;j<pgwT*pghT;j++){
			if(pxT[j] == 0) continue;
			pxq[j] = ir;
		}
		mis = new MemoryImageSource(pgwT, pghT, pxq, 0, pgwT);
		imgT[i] = createImage (mis);
		// Starting positions run diagonally by tenths of the pane, with 15° turns: tile 3 starts
		// at 0.3*w2, 0.3*h2 and 45°.
		xT[i] = w2 * i/10.0;
		yT[i] = h2 * i/10.0;
		aT[i] = i*15;
	}
	kT = -1;
	kE = 0;
	triFlag = 1;
}

/**
 * Rebuilds q[3] and tests every pair of non-adjacent segments for a crossing; returns 1 and sets
 * pMode back to 0 if any cross.
 */
public int checkCross(){
	int[] c0 = new int[3];
	calcA3q13();
	// b starts at a+2 because neighbouring segments share a point and would always touch.
	for(int a=0;a<nq[3]-3;a++){
		for(int b=a+2;b<nq[3]-1;b++){
			c0 = cPoint(
				q[3][a][0], q[3][a][1],
				q[3][a+1][0], q[3][a+1][1],
				q[3][b][0], q[3][b][1],
				q[3][b+1][0], q[3][b+1][1]);
			// Only crossings away from the ends of the second segment count.
			if(c0[2] != 0) continue;
			System.out.println("crossed at i="+a+"  j="+b);
			System.out.println("q3i  "+q[3][a][0]+" ,"+q[3][a][1]);
			System.out.println("q3i+1"+q[3][a+1][0]+" ,"+q[3][a+1][1]);
			System.out.println("q3j  "+q[3][b][0]+" ,"+q[3][b][1]);
			System.out.println("q3j+1"+q[3][b+1][0]+" ,"+q[3][b+1][1]);
			// Going back to cut 0 and emptying q[3] makes calcA stop without an image.
			pMode = 0;
			errMes(5);
			rb0.setSelected(true);
			nq[3] = 0;
			return 1;
		}
	}
	return 0;
}

/**
 * Returns 0 when the number lies in one of param1's ranges, otherwise 1. For param1
 * "xyz,0-5,10-12," and fn "11", the first range fails, epos1 moves past its comma, and 10-12
 * matches.
 */
public int checkDataNum(String fn){
	int nn = Integer.parseInt(fn);
	int epos1 = 4;
	int epos2 = 0;
	String s0;
	// epos2 marks the last dash seen; each comma closes the range that began at epos1.
	for(int i=4;i<param1.length();i++){
		s0 = param1.substring(i, i+1);
		if(s0.equals("-")) epos2 = i;
		if(!s0.equals(",")) continue;
		int n1 = Integer.parseInt(param1.substring(epos1, epos2).trim());
		int n2 = Integer.parseInt(param1.substring(epos2+1, i).trim());
		if(nn < n1 || nn > n2){
			epos1 = i+1;
			continue;
		}
		return 0;
	}
	return 1;
}

/**
 * Only param0 2 checks. The face of each new point is compared with the per-cut state, and a jump
 * in an order the cut may not take is refused with a message.
 */
public int checkStatus(int fg, double px, double py){
	if(param0 != 2) return 0;
	int ierr = 0;
	// Face index 0, 1 or 2, from inTriangleSurf.
	int it = inTriangleSurf(px, py);
	// Cut 0 may never reach face 2.
	if(fg == 0){
		if(it==2){
			errMes(0);
			return 1;
		}
	}else if(fg == 1){
		// Cut 1 starts in stage 1. Going from face 0 straight to face 2 is refused, and reaching
		// face 2 from face 1 moves it to stage 2, where face 0 is refused.
		switch(ks0[fg]){
		case 0: break;
		case 1:
			if(ks1[fg] == 0 && it==2) ierr = 1;
			else if(it==2) ks0[fg] = 2;
			break;
		case 2:
			if(it==0) ierr = 1;
		}
	}else{
		// Cut 2 starts in stage 2. Face 0 reached from face 1 is refused, and otherwise face 0
		// moves it to stage 0, where face 1 is refused.
		switch(ks0[fg]){
		case 0:
			if(it==1) ierr = 1;
			break;
		case 1: break;
		case 2:
			if(ks1[fg] == 1 && it==0) ierr = 1;
			else if(it==0) ks0[fg] = 0;
		}
	}
	// Only an accepted point updates the last face.
	if(ierr==0) ks1[fg] = it;
	else errMes(4);
	return ierr;
}

/**
 * Maps a tile's local point to the screen with its current transform and rounds; (0,0) gives the
 * tile's pivot.
 */
public int[] convAffine(int k, int x, int y){
int[] p0 = new int[2];
Point2D dst;
	Point2D src = new Point2D.Double(x, y);
	dst = new Point2D.Double(0, 0);
	afnT[k].transform(src, dst);
	p0[0] = (int)Math.round(dst.getX());
	p0[1] = (int)Math.round(dst.getY());
	return p0;
}

/**
 * Projects a model point onto ex and ey and scales so that 1.2 model units span the inset height.
 */
public int[] convGtoS3(double[] p){
	int[] iv = new int[2];
	sf0 = 1.2/h00; //1.2は適当
	double l1 = vipd(ex, p);
	double l2 = vipd(ey, p);
	iv[0] = x00 + (int)(l1/sf0);
	iv[1] = y00 - (int)(l2/sf0);
	return iv;
}

/**
 * Intersects segment 1-2 with segment 3-4. iv[2] is -1 for no hit, 0 for a hit inside segment 3-4,
 * and 1 or 2 near its start or end; iv[0] and iv[1] give the rounded point.
 */
public int[] cPoint(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4){
	double Eps = 0.001;
	int[] iv = new int[]{0, 0, -1};
	// Boxes that do not overlap cannot cross.
	if(Math.min(x1,x2) > Math.max(x3,x4)
	|| Math.max(x1,x2) < Math.min(x3,x4)
	|| Math.min(y1,y2) > Math.max(y3,y4)
	|| Math.max(y1,y2) < Math.min(y3,y4))
		return iv;
	double xx1 = x2-x1;
	double yy1 = y2-y1;
	double xx2 = x4-x3;
	double yy2 = y4-y3;
	// The tiny term keeps parallel segments from dividing by zero.
	double ima = xx1*-yy2 + xx2*yy1 + 0.000001;
	double uu = ((x3-x1)*-yy2 + xx2*(y3-y1))/ima;
	double vv = (xx1*(y3-y1) - (x3-x1)*yy1)/ima;
	// uu and vv are the positions along each segment; each must lie within about [-Eps, 1+Eps].
	if((uu+Eps)*(1.0+Eps-uu) <= 0) return iv;
	if((vv+Eps)*(1.0+Eps-vv) <= 0) return iv;
 	  //端点付近は 1, 2
	if((vv-Eps)*(1.0-Eps-vv) > 0) iv[2] = 0;
	else if(vv < Eps) iv[2] = 1;
	else iv[2] = 2;
	// The point is rebuilt from the first segment.
	iv[0] = (int)Math.round(x1+uu*xx1);
	iv[1] = (int)Math.round(y1+uu*yy1);
	return iv;
}

/**
 * Deletes the interior point nearest the click and keeps the change only if checkStatus still
 * accepts the remaining points.
 */
public void delP(double px, double py){
	// Copy of the points for rolling back.
	double[][] sq = new double[NMAX+1][2];
	int kmin = 0;
	double lmin = Double.MAX_VALUE;
	for(int i=0;i<np[pMode];i++){
		for(int j=0;j<2;j++) sq[i][j] = p[pMode][i][j];
	}
	// End points are not candidates, so when np is 2 kmin stays 0 and nothing happens.
	for(int i=1;i<np[pMode]-1;i++){
		double l = (px-p[pMode][i][0])*(px-p[pMode][i][0])
			+ (py-p[pMode][i][1])*(py-p[pMode][i][1]);
		if(l < lmin){
			lmin = l;
			kmin = i;
		}
	}
	if(kmin == 0) return;
	// Shifts the later points down one; np is reduced only after the check passes.
	for(int i=kmin;i<np[pMode]-1;i++){
		for(int j=0;j<2;j++) p[pMode][i][j] = p[pMode][i+1][j];
	}
	//図形チェック必要
	int ksx0 = ks0[pMode];
	// The state is reset to its start, then the remaining interior points are replayed through
	// checkStatus.
	int ksx1 = ks1[pMode];
	ks0[pMode] = ks1[pMode] = pMode;
	for(int i=2;i<np[pMode]-1;i++){
		if(checkStatus(pMode, p[pMode][i-1][0], p[pMode][i-1][1]) == 1){
			for(int j=0;j<np[pMode];j++){
				for(int k=0;k<2;k++) p[pMode][j][k] = sq[j][k];
			}
			ks0[pMode] = ksx0;
			ks1[pMode] = ksx1;
			return;
		}
	}
	// Points and state are already final here; only the count and the samples change.
	np[pMode]--;
	calcCP(pMode);
	if(!fname.equals("") && fname.indexOf("(") < 0)
		fname += "(modified)";
}

/**
 * Distance from a point to the line through qa and qb. |pa|²−proj² gives the perpendicular
 * squared; for qa=(0,0), qb=(10,0), point (3,4): proj=3, |pa|=5, distance 4. abs keeps rounding
 * from going negative.
 */
public double distLP(int x, int y, int[] qa, int[] qb){
	double[] vu = new double[]{qb[0]-qa[0], qb[1]-qa[1]};
	double[] pa = new double[]{x-qa[0], y-qa[1]};
	double alpha = Math.sqrt(vu[0]*vu[0] + vu[1]*vu[1]);
	double beta = Math.sqrt(pa[0]*pa[0] + pa[1]*pa[1]);
	double cosq = (pa[0]*vu[0]+pa[1]*vu[1])/alpha;
	return Math.sqrt(Math.abs(beta*beta-cosq*cosq));
}

/**
 * Maps a code to a message and shows it modally with a beep; an unknown code shows an empty
 * message.
 */
public void errMes(int fg){
	String mm = "";
	if(fg == 0) mm = "エリア外！";
	if(fg == 1) mm = "入力点数オーバ！";
	if(fg == 2) mm = "交点数オーバ！";
	if(fg == 3) mm = "error in calcA2b";
	if(fg == 4) mm = "入力点不正！";
	if(fg == 5) mm = "切り込み線がクロス！";
	if(fg == 10) mm = "入出力エラー";
	Toolkit.getDefaultToolkit().beep();
	JOptionPane.showMessageDialog(pf, mm,
			"message", JOptionPane.PLAIN_MESSAGE);
}

public void getsf(){
	// The triangle height fills the inner panel height. For h1=400 and dy=40, sf=0.866/320.
	sf = h/(h1-2*dy);
}

/**
 * Height of a top-view point on the side face it falls in.
 */
public double getZval(double px, double py){
	int k = inTriangleSurf(px, py);
	return getZval(k, px, py);
}

/**
 * Looks along the direction from the base vertex opposite face k towards the centre and scales the
 * apex height down to 0 at that face's outer edge.
 */
public double getZval(int k, double px, double py){
	double vx, vy;
	if(k == 0){
		vx = -p2[0];
		vy = -p2[1];
	}else if(k == 1){
		vx = -p3[0];
		vy = -p3[1];
	}else{
		vx = -p1[0];
		vy = -p1[1];
		}
	// Projection of the point onto that unit direction. At the edge 3-1 midpoint (0.25, 0.144)
	// this is 0.2887 = 1/(2√3), which the next step turns into 0, and at the origin it turns into
	// 1.
	double cosq = (px*vx+py*vy)/Math.sqrt(vx*vx+vy*vy);

 //____cosq を 1 から 0 へ変換
	cosq = (1.0/Math.sqrt(3.0)/2.0 - cosq)
		/(1.0/Math.sqrt(3.0)/2.0);
	return p0[2] * cosq;
}

/**
 * Maps triangle q00-q01-q02 of pxa onto triangle q10-q11-q12 of pxb (bw by bh, shifted by xoff,
 * yoff). t runs from edge 01-02 to corner 00 and u across each row. The step count is twice the
 * length of edge q10-q11 so that each destination pixel is likely reached.
 */
public void henkan(int[] q00, int[] q01, int[] q02, int[] pxa,
	int[] q10, int[] q11, int[] q12, int[] pxb,
	Color color0, Color color1, int alpha, int xoff, int yoff, int bw, int bh){
	int i;
	double s1, s2, s3, s4, s5, s6, s7, s8;
	int ir0 = 0, ir1 = 0;
	if(color0 != null) ir0 = color0.getRGB();
	if(color1 != null) ir1 = alpha << 24 | color1.getRGB()&0xffffff;
	// For an edge 100 pixels long, nm=200 rows, with 200−i samples in row i.
	int nm = (int)Math.sqrt(
		(q10[0]-q11[0])*(q10[0]-q11[0])+(q10[1]-q11[1])*(q10[1]-q11[1]))*2;

	for(i=0;i<nm;i++){	//大雑把
		double t = (double)i/nm;
		s1 = q01[0]+(q00[0]-q01[0])*t;
		s2 = q01[1]+(q00[1]-q01[1])*t;
		s3 = q02[0]+(q00[0]-q02[0])*t;
		s4 = q02[1]+(q00[1]-q02[1])*t;
		s5 = q11[0]+(q10[0]-q11[0])*t;
		s6 = q11[1]+(q10[1]-q11[1])*t;
		s7 = q12[0]+(q10[0]-q12[0])*t;
		s8 = q12[1]+(q10[1]-q12[1])*t;
		// Rows shrink towards the corner, so the samples stay inside the triangle.
		for(int j=0;j<nm-i;j++){
			double u = (double)j/(nm-i);
			int p1x = (int)Math.round(s1+(s3-s1)*u);
			int p1y = (int)Math.round(s2+(s4-s2)*u);
			int p2x = (int)Math.round(s5+(s7-s5)*u)-xoff;
			int p2y = (int)Math.round(s6+(s8-s6)*u)-yoff;
			// Only destination points are bounds-checked; source points are expected to lie within
			// pxa.
			if(p2x < 0 || p2x >= bw
			|| p2y < 0 || p2y >= bh) continue;
			// With no colours it copies the pixel. With only color1 it fills the triangle.
			// Otherwise it writes color1 (alpha applied) only where the source equals color0.
			if(color0==null && color1==null)
				pxb[bw*p2y+p2x] = pxa[pgw * p1y + p1x];
			else if(color0==null) pxb[bw*p2y+p2x] = ir1;
			else if(ir0==pxa[pgw * p1y + p1x])
				pxb[bw*p2y+p2x] = ir1;
		  }
	}
}

/**
 * Copies one side face from the area image into a new inset-sized buffer and makes img3[fg] from
 * it.
 */
public void henkanC3D(int fg, int[] q00, int[] q01, int[] q02, 
	int[] q10, int[] q11, int[] q12){
	pgw3 = w00;
	pgh3 = h00;
	pxb = new int[pgw3*pgh3];
	henkan(q00, q01, q02, pxa, q10, q11, q12, pxb, null, null, 255, 0, 0, pgw3, pgh3);
	MemoryImageSource mis = new MemoryImageSource(pgw3, pgh3, pxb, 0, pgw3);
	img3[fg] = createImage (mis);
}

/**
 * Paints one net triangle into its own pgwE by pghE image and also into pxT at full pane
 * coordinates.
 */
public void henkanE(int fg, int[] q00, int[] q01, int[] q02, int[][] e0){
	int[] qa;	//回転後拡大座標
	qa = new int[]{x02+e0[0][0]*bx, y02+e0[0][1]*by};
	int[] qb = new int[]{x02+e0[1][0]*bx, y02+e0[1][1]*by};
	int[] qc = new int[]{x02+e0[2][0]*bx, y02+e0[2][1]*by};
	// umin and vmin come from paintEsub, which must have run for this triangle before.
	int xmin = x02+umin[fg]*bx;	//描画の基準
	int ymin = y02+vmin[fg]*by;

	pxb = new int[pgwE*pghE];
	Color color0 = col[fg];
	Color color1 = col[fg];
	if(fg == 6){ color0 = color1 = col[1]; }
	if(fg == 7){ color0 = color1 = col[1]; }
	if(fg == 8){ color0 = color1 = col[2]; }
	if(fg == 9){ color0 = color1 = col[2]; }
	if(fg == 10){ color0 = color1 = col[0]; }
	if(fg == 11){ color0 = null; color1 = new Color(0xCC0000); }
	// On the second and third calcE of a cycle every triangle is drawn in col[0].
	if(kE % 3 > 0) color1 = col[0];
	// Source colour equals target colour, so only pixels of that triangle's region are carried
	// over.
	henkan(q00, q01, q02, pxa, qa, qb, qc, pxb, color0, color1, 255, xmin, ymin, pgwE, pghE);
	MemoryImageSource mis = new MemoryImageSource(pgwE, pghE, pxb, 0, pgwE);
	imgE[fg] = createImage (mis);
//t-pic
	henkan(q00, q01, q02, pxa, qa, qb, qc, pxT, color0, col[0], aBit, 0, 0, pgwT, pghT);
}

/**
 * Tests whether a pixel lies strictly inside a triangle. fg 2 or more uses base 1-2-3; otherwise
 * it uses the centre with the outer edge of side face surf (0: 3-1, 1: 1-2, 2: 2-3).
 */
public boolean inTriangle(int surf, int fg, int px, int py){
	double vo, v1, v2;
	int[] pq = new int[]{px, py};
	int[] qq = new int[]{x0, y0};
	int[] qa = new int[2];
	int[] qb = new int[2];
	int[] qc = new int[2];
	// Only the first vertex is replaced, so the triangle becomes qp1, qp2, qp3.
	if(fg >= 2){
		for(int i=0;i<2;i++){
			qq[i] = qp1[i];
			qa[i] = qp2[i];
			qb[i] = qp3[i];
		}
	}else{
		if(surf == 0){
			for(int i=0;i<2;i++){
				qa[i] = qp3[i];
				qb[i] = qp1[i];
			}
		}else if(surf == 1){
			for(int i=0;i<2;i++){
				qa[i] = qp1[i];
				qb[i] = qp2[i];
			}
		}else{
			for(int i=0;i<2;i++){
				qa[i] = qp2[i];
				qb[i] = qp3[i];
			}
		}
	}
	// Every cross product must have the sign of the first, so points on an edge fail.
	vo = vepdz(pq, qq, qa);
	if(vo==0) return false;
	v1 = vo*vepdz(pq, qa, qb);
	if(v1<=0) return false;
	v2 = vo*vepdz(pq, qb, qq);
	if(v2<=0) return false;
	return true;
}

/**
 * Converts model units to pixels before testing.
 */
public int inTriangleSurf(double px, double py){
	return inTriangleSurf(x0 + (int)(px/sf), y0 - (int)(py/sf));
}

/**
 * Returns the side face containing the pixel. A point on a dividing line or outside all faces gets
 * the face whose outer edge line is nearest.
 */
public int inTriangleSurf(int px, int py){
	int k = -1;
	if(inTriangle(0, 0, px, py)) k = 0;
	else if(inTriangle(1, 0, px, py)) k = 1;
	else if(inTriangle(2, 0, px, py)) k = 2;
	// The three distances are sorted together with their face indexes, and the nearest comes
	// first.
	if(k < 0){	//surf
		int[] kk = new int[]{0, 1, 2};
		double[] ll = new double[3];
		ll[0] = distLP(px, py, qp3, qp1);
		ll[1] = distLP(px, py, qp1, qp2);
		ll[2] = distLP(px, py, qp2, qp3);
		for(int i=0;i<2;i++)
			for(int j=i+1;j<3;j++){
				if(ll[j]<ll[i]){
					double dmy = ll[i]; ll[i] = ll[j]; ll[j] = dmy;
					int ia = kk[i]; kk[i] = kk[j]; kk[j] = ia;
				}
			}
		k = kk[0];
	}
	return k;
}

/**
 * Each wheel step turns the view by delta degrees, and the side faces are rebuilt once the areas
 * exist.
 */
public void mousePC3Dw(java.awt.event.MouseWheelEvent e){
	int itr = e.getWheelRotation();
	alpha += itr * delta;
	// Keeps alpha within -359 to 359.
	if(alpha >= 360) alpha -= 360;
	if(alpha <= -360) alpha += 360;
	setSC3();
	if(pMode >= 3) calcC3D();
	repaint();
}

/**
 * Moves the grabbed tile, or every tile when none is grabbed, by the mouse motion since the last
 * event.
 */
public void mousePETd(MouseEvent evt){
	int xx = evt.getX();
	int yy = evt.getY();

	if(kT >= 0){
		// Offsets are scaled by sf2 when drawn, so they are divided here. At sf2 0.5 a 10-pixel
		// move adds 20.
		xT[kT] += (xx-xpos)/sf2;
		yT[kT] += (yy-ypos)/sf2;
	}else{	//すべてのピース
		for(int i=0;i<NT;i++){
			xT[i] += (xx-xpos)/sf2;
			yT[i] += (yy-ypos)/sf2;
		}
	}
	xpos = xx;
	ypos = yy;
	repaint();
}

/**
 * Grabs the first tile whose pivot lies within r2*sf2 pixels of the press. Tile 0 is tested first,
 * matching paintE, which draws it on top.
 */
public void mousePETp(MouseEvent evt){
	xpos = evt.getX();
	ypos = evt.getY();
	kT = -1;
	// Squared distances are compared, so no square root is needed.
	for(int i=0;i<NT;i++){
		int[] iv = convAffine(i, 0, 0);
		if((xpos-iv[0])*(xpos-iv[0]) + (ypos-iv[1])*(ypos-iv[1])
			<r2*sf2*(r2*sf2)){
			kT = i;
			repaint();
			return;
		}
	}
}

/**
 * The wheel over a tile's pivot turns that tile by delta degrees per step; elsewhere it zooms the
 * whole layout.
 */
public void mousePETw(java.awt.event.MouseWheelEvent e){
	xpos = e.getX();
	ypos = e.getY();
	for(int i=0;i<NT;i++){
		int[] iv = convAffine(i, 0, 0);
		if((xpos-iv[0])*(xpos-iv[0]) + (ypos-iv[1])*(ypos-iv[1])
			< r2*sf2*(r2*sf2)){
			aT[i] += e.getWheelRotation() * delta;
			repaint();
			return;
		}
	}
	// 0.1 per step, clamped to 0.1 to 5.0.
	sf2 += e.getWheelRotation() * 0.1;
	if(sf2 < 0.1) sf2 = 0.1;
	if(sf2 > 5.0) sf2 = 5.0;

	repaint();
}

/**
 * fg 0 picks the nearest point on press, 1 drags it, and 2 validates it on release, restoring it
 * if it is outside the face or breaks the face order.
 */
public void moveP(int fg, MouseEvent evt){
	if(pMode >= 3 || param0 == 1) return;
	getsf();
	int xx = evt.getX();
	int yy = evt.getY();
   	double px = (xx-x0) * sf;
	double py = -(yy-y0) * sf;
	if(fg == 0){	//mousePressed
		int kmin = 0;
		kP = -1;
		// The starting limit is larger than any distance in the panel, so some point is always
		// nearest.
		double lmin = (w1+h1)*sf*2;	//boxの幅と高さ
		for(int i=0;i<np[pMode];i++){
			double l = (px-p[pMode][i][0])*(px-p[pMode][i][0])
				+ (py-p[pMode][i][1])*(py-p[pMode][i][1]);
			if(l < lmin){ kmin = i; lmin = l; }
		}
		// End points stay fixed; psave is still stored but unused while kP is -1.
		if(kmin != 0 && kmin != np[pMode]-1) kP = kmin;
		psave[0] = p[pMode][kmin][0];
		psave[1] = p[pMode][kmin][1];
	}else if(fg == 1){	//mouseDragged
		if(kP < 0) return;
		// The move is the pixel delta since the last event, converted to model units with y
		// flipped.
		p[pMode][kP][0] += (xx-xpos) * sf;
		p[pMode][kP][1] -= (yy-ypos) * sf;
		calcCP(pMode);
	}else{	//mouseReleased
		if(kP < 0) return;
		// The test uses the release pixel, not the stored point.
		if(!inTriangle(pMode, param0, xx, yy)){
			errMes(0);
			for(int i=0;i<2;i++) p[pMode][kP][i] = psave[i];
			calcCP(pMode);
			repaint();
			return;
		}
	//図形チェック必要
		int ksx0 = ks0[pMode];
		// The stored state is saved, reset to its start, and checkStatus is replayed over the
		// interior points.
		int ksx1 = ks1[pMode];
		ks0[pMode] = ks1[pMode] = pMode;
		for(int i=2;i<np[pMode];i++){
			if(checkStatus(pMode, p[pMode][i-1][0], p[pMode][i-1][1]) == 1){
				for(int j=0;j<2;j++) p[pMode][kP][j] = psave[j];
				ks0[pMode] = ksx0;
				ks1[pMode] = ksx1;
				calcCP(pMode);
				repaint();
				return;
			}
		}
		if(!fname.equals("") && fname.indexOf("(") < 0)
			fname += "(modified)";
		kP = -1;
	}
	// xpos and ypos are the reference for the next drag step.
	xpos = xx;
	ypos = yy;
	repaint();
}

/**
 * Draws the top view: instructions or filled areas, status text, tetrahedron edges, input points,
 * sampled cuts and crossings, and then the 3D view.
 */
public void paintC(Graphics g){
	// setInit runs here, once the panel size that getsf needs is known.
	if(startFlag == 0){
		setInit();
		startFlag = 1;
		if(param0 == 1) setInit1(0);
		// With param0 5 the whole pipeline runs inside setInit1, and nothing is drawn on this
		// first pass.
		if(param0 == 5) {
			setInit1(0);
			return;
		}
		}
		// Once the areas exist, the same polygons as the area image are drawn.
		if(pMode < 3){
			g.setColor(Color.blue);
			g.drawString("頂点 " + pMode + " から " + (pMode+1)
					  + " に向かってカット形状を入力"
					   ,w1/4, h1-5);
		}else{
			Graphics2D g2d = (Graphics2D)g;
			for(int k=3;k<6;k++){
				g2d.setPaint(col[k]);
				g2d.fill(poly[k]);
			}
			for(int k=0;k<3;k++){
				g2d.setPaint(col[k]);
				g2d.fill(poly[k]);
			}
		}

// Status text: stage, point counts, crossing counts, and with param0 2 the face-order state.
g.setColor(Color.blue);
g.drawString("pMode = "+pMode
	,w1*2/3, h1*1/20);
g.drawString("np  = "+np[0]+",  "+np[1]+",  "+np[2]
	,w1*2/3, h1*2/20);
g.drawString("ncq = "+ncq[0]+",  "+ncq[1]+",  "+ncq[2]+",  "+ncq[3]
	,w1*2/3, h1*3/20);
if(param0 == 2){
	g.drawString("ks1 = "+ks1[0]+",  "+ks1[1]+",  "+ks1[2]
		,w1*2/3, h1*4/20);
	g.drawString("ks0 = "+ks0[0]+",  "+ks0[1]+",  "+ks0[2]
		,w1*2/3, h1*5/20);
	g.drawString("param0 = "+param0
		,w1*2/3, h1*6/20);
}

	int xx, yy;
	// Vertex pixels are recomputed on each paint from the current x0, y0 and sf.
	qp0[0] = x0;
	qp0[1] = y0;
	xx = x0 + (int)(p1[0]/sf);
	yy = y0 - (int)(p1[1]/sf);
	qp1[0] = xx;
	qp1[1] = yy;
	xx = x0 + (int)(p2[0]/sf);
	yy = y0 - (int)(p2[1]/sf);
	qp2[0] = xx;
	qp2[1] = yy;
	g.drawLine(x0, y0, qp1[0], qp1[1]);
	g.drawLine(x0, y0, qp2[0], qp2[1]);
	g.drawLine(qp1[0], qp1[1], qp2[0], qp2[1]);
	g.drawString("0", x0+5, y0);
	g.drawString("1", qp1[0], qp1[1]-dy/3);
	g.drawString("2", qp2[0]-5, qp2[1]+dy/2);

	xx = x0 + (int)(p3[0]/sf);
	yy = y0 - (int)(p3[1]/sf);
	qp3[0] = xx;
	qp3[1] = yy;
	g.drawLine(x0, y0, qp3[0], qp3[1]);
	g.drawLine(qp1[0], qp1[1], qp3[0], qp3[1]);
	g.drawString("3", qp3[0], qp3[1]+dy/2);

	// px, py first draw edge 2-3 and then serve as the previous sample for the cut lines.
	int px = x0 + (int)(p2[0]/sf);
	int py = y0 - (int)(p2[1]/sf);
	g.drawLine(px, py, qp3[0], qp3[1]);
  for(int l=0;l<3;l++){
	for(int k=0;k<np[l];k++){
		p1x = p[l][k][0];
		p1y = p[l][k][1];
		xx = x0+(int)(p1x/sf);
		yy = y0-(int)(p1y/sf);
	    g.setColor(Color.black);
		g.drawOval(xx-1, yy-1, 2, 2);
	}
 	// The first sample of each cut only sets the previous point; the cut being edited is red and
 	// the others pale red.
 	for(int k=0;k<nq[l];k++){
		xx = q[l][k][0];
		yy = q[l][k][1];
		if(k > 0){
			if(l == pMode) g.setColor(Color.red);
			else g.setColor(new Color(0xFF8080));
			g.drawLine(px, py, xx, yy);
		}
		px = xx;
		py = yy;
 	}
  }//for l
  // Crossings exist only after calcA with param0 3, so otherwise ncq is 0 and nothing is drawn.
  if(pMode >= 3){
	for(int l=0;l<4;l++){
		for(int k=0;k<ncq[l];k++){
		 	xx = cq[l][k][0];
			yy = cq[l][k][1];
	   		g.setColor(Color.red);
	  		g.drawOval(xx-2, yy-2, 4, 4);
		}
	}
  }
  paintC3D(g);
}

/**
 * Draws the tetrahedron in a box a third of pC's size, lifting each input point and sample to its
 * face height, and after the area stage overlays the side face images.
 */
public void paintC3D(Graphics g){
	int[] p1 = new int[2];
	int[] p2 = new int[2];
	int[] iv;
 	w00 = w1/3;
 	h00 = h1/3;
 	dx00 = w00/50;
 	dy00 = h00/50;
 	x00 = w00/2;
 	y00 = h00*2/3;
 	setSC3();

 	g.setColor(Color.orange);
  	g.drawRect(dx00, dy00, w00-dx00, h00-dy00);

	g.setColor(Color.blue);
	g.drawLine(qp00[0], qp00[1], qp01[0], qp01[1]);
	g.drawLine(qp00[0], qp00[1], qp02[0], qp02[1]);
	g.drawLine(qp00[0], qp00[1], qp03[0], qp03[1]);
	g.drawLine(qp01[0], qp01[1], qp02[0], qp02[1]);
	g.drawLine(qp02[0], qp02[1], qp03[0], qp03[1]);
	g.drawLine(qp03[0], qp03[1], qp01[0], qp01[1]);
	g.drawString("3D", 5, 15);
	g.drawString("0", qp00[0], qp00[1]-2);
	g.drawString("1", qp01[0], qp01[1]+12);
	g.drawString("2", qp02[0], qp02[1]+12);
	g.drawString("3", qp03[0], qp03[1]+12);
	g.drawString("α = "+alpha+"°", 5, h00+15);

// C1
	for(int k=0;k<3;k++){
		for(int i=0;i<np[k];i++){
			p1x = p[k][i][0];
			p1y = p[k][i][1];
			double p1z = getZval(p1x, p1y);
			double[] p0 = new double[]{p1x, p1y, p1z};
			iv = convGtoS3(p0);
	    	g.setColor(Color.black);
			g.drawOval(iv[0]-1, iv[1]-1, 2, 2);
		}
 		for(int i=0;i<nq[k];i++){
 			// Samples are stored as pixels, so they are turned back into model units before
 			// lifting.
 			double[] p0 = new double[]{
 				(q[k][i][0]-x0)*sf,
 				-(q[k][i][1]-y0)*sf,
 				0.0
  			};
             
 			double p1z = getZval(p0[0], p0[1]);
			p0[2] = p1z;
			iv = convGtoS3(p0);
			p2[0] = iv[0];
			p2[1] = iv[1];
			if(i > 0){
				if(k == pMode) g.setColor(Color.red);
				else g.setColor(new Color(0xFF8080));
				g.drawLine(p1[0], p1[1], p2[0], p2[1]);
			}
			p1[0] = p2[0];
			p1[1] = p2[1];
 		}
	}

	// Face images are rebuilt on every paint so they follow alpha.
	if(pMode >= 3){
	calcC3D();
	int[] kkk = new int[3];
	double[] ddd = new double[3];
	int ix;

	kkk[0] = 0;
	kkk[1] = 1;
	kkk[2] = 2;
	// Each face is ranked by the summed screen y of its two outer vertices. After sorting, the
	// face ranked highest on screen is skipped and the other two are drawn, the lower one last.
	ddd[0] = qp03[1]+qp01[1];
	ddd[1] = qp01[1]+qp02[1];
	ddd[2] = qp02[1]+qp03[1];
	for(int i=0;i<2;i++)
		for(int j=i+1;j<3;j++){
			if(ddd[j] < ddd[i]){
				double db = ddd[i];
				ddd[i] = ddd[j] ;
				ddd[j] = db;
				ix = kkk[i];
				kkk[i] = kkk[j];
				kkk[j] = ix;
				}
		}

	for(int i=1;i<3;i++){
	int k = kkk[i];
		g.drawImage(img3[k], 0, 0, pgw3, pgh3, this);
	}
	}//if pMode
}

/**
 * Draws the net in stages 0 to 4, or the movable tiles in stage 5, after deriving the grid sizes
 * that calcE and calcT use.
 */
public void paintE(Graphics g){
	int k;
	// The hidden top view is painted off screen so the vertex pixels exist.
	if(param0 == 5) paintC(offgC);
	// The grid is 7 units across pC's width. by=bx√3 makes each 2bx-wide, by-high net triangle
	// equilateral.
	bx = (w1 - 2*dx2)/7;
	by = (int)(bx * Math.sqrt(3));
	// The pivot is the centroid of ee: column 3, row (1+2+2)/3 = 2−1/3.
	cx = x02 + bx*3;
	cy = y02 + by*2-by/3;
	r2 = bx/3;
	// One net triangle image spans 2bx by by; the tile image is pC's width by pE's height.
	pgwE = bx*2;
	pghE = by;
	pgwT = w1;
	pghT = h2;

	g.setColor(Color.blue);
	g.drawString(fname, 10, h2/20);
	if(pMode < 5){
		paintEsub(g, e0, 0);
		paintEsub(g, e1, 1);
		paintEsub(g, e2, 2);
		paintEsub(g, e3, 3);
		paintEsub(g, e4, 4);
		paintEsub(g, e5, 5);
		if(param0 >= 2){
		paintEsub(g, e6, 6);
		paintEsub(g, e7, 7);
		paintEsub(g, e8, 8);
		paintEsub(g, e9, 9);
		paintEsub(g, e10, 10);
		}
		paintEsub(g, ee, 11);
		g.setColor(Color.black);
		if(pMode == 4 && cirFlag == 1)
			g.drawOval(cx-r2, cy-r2, 2*r2, 2*r2);
	}else{
		g.setColor(Color.blue);
		g.drawString("sf2 = "+df3.format(sf2),
		10, h2*2/20);
		// Tiles are drawn from last to first so tile 0 ends on top. Each one draws its image
		// shifted by -cx, -cy, so the pivot sits at the transform's origin, and the saved
		// transform is then restored.
		for(k=NT-1;k>=0;k--){
			Graphics2D g2d = (Graphics2D)g;
			AffineTransform af0 = g2d.getTransform();
			setAffine(k);
			g2d.transform(afnT[k]);
			g2d.drawImage(imgT[k], -cx, -cy, pgwT, pghT, this);
			g2d.setColor(Color.BLACK);
			if(cirFlag == 1)g2d.drawOval(-r2, -r2, 2*r2, 2*r2);
			g2d.setTransform(af0);
		}
	}
}

/**
 * Records the grid origin of net triangle k, and only in stage 4 draws its image and, when triFlag
 * is set, its outline.
 */
public void paintEsub(Graphics g, int[][] e0, int k){
	int n;
	int xmin=100, ymin=100;
	for(n=0;n<3;n++){
		if(e0[n][0] < xmin) xmin = e0[n][0];
		if(e0[n][1] < ymin) ymin = e0[n][1];
	}
	// A negative k skips recording and drawing the image.
	if(k >= 0){
		umin[k] = xmin;
		vmin[k] = ymin;
	}
	int x0e = x02 + xmin*bx;
	int y0e = y02 + ymin*by;
	// umin and vmin are set before this return, so calcE can use them in any stage.
	if(pMode != 4 || param0 == 5) return;
	if(k >= 0)
		g.drawImage(imgE[k], x0e, y0e, pgwE, pghE, this);
	int a0x, a0y, a1x, a1y;
	g.setColor(Color.blue);
	for(n=0;n<3;n++){
		a0x = x02 + e0[n][0]*bx;
		a0y = y02 + e0[n][1]*by;
		a1x = x02 + e0[(n+1)%3][0]*bx;
		a1y = y02 + e0[(n+1)%3][1]*by;
		if(triFlag == 1) g.drawLine(a0x, a0y, a1x, a1y);
	}
}

/**
 * Reads three cuts, each a line "np, lMode" followed by np lines "x, y", from a chosen or default
 * file, or from a numbered data file beside the applet. Any read or parse failure shows the I/O
 * message.
 */
public void procLoad(int fg){
	String fn = "";
	BufferedReader br = null;
	try{
		if(appletMode == 0){
			File of;
			// fg 1 asks for a file; fg 0 loads cut0.dat from the current folder.
			if(fg == 1){
				JFileChooser fc = new JFileChooser(curDir);
				fc.addChoosableFileFilter(new MyFilter());
				int r = fc.showOpenDialog(this);
				of = fc.getSelectedFile();
				if(r != JFileChooser.APPROVE_OPTION || of==null) return;
			}else{
				of = new File(curDir+"/cut0.dat");
			}
			br = new BufferedReader(new FileReader(of));
			fn = of.getName();
			curDir = of.getParent();
		}else{ //applet mode
			// The prompt lists the allowed ranges from param1; fg 0 loads number 0.
			if(fg == 1) fn = JOptionPane.showInputDialog(pf,
				"data番号入力（" +  param1.substring(4) + "）",
				"data選択",
				JOptionPane.QUESTION_MESSAGE);
			else fn = "0";
			if(fn == null) return;
			// A number outside the ranges is refused before any URL is opened.
			if(checkDataNum(fn) == 1){
				errMes(10);
				return;
				}
			// Prefix + number + .dat, fetched from the data folder under the code base.
			fn = param1.substring(0, 3) + fn + ".dat";
			URL url = new URL(getCodeBase(), "data/"+fn);
			br = new BufferedReader(new InputStreamReader(url.openStream()));
		}

		// Everything is reset before parsing, so the loaded points replace the initial cuts.
		setInit();
		setDisable();
		String line;
		int i1;
		fname = fn;
		// The line mode of the last header read is the one kept.
		for(int k=0;k<3;k++){
			line = br.readLine();
			i1 = line.indexOf(",");
			np[k] = Integer.parseInt(line.substring(0, i1));
			lMode = Integer.parseInt(line.substring(i1+1).trim());
			if(lMode == 0) rbL.setSelected(true);
			else rbC.setSelected(true);
			for(int i=0;i<np[k];i++){
				line = br.readLine();
				i1 = line.indexOf(",");
				p[k][i][0] = Double.parseDouble(line.substring(0, i1));
				p[k][i][1] = Double.parseDouble(line.substring(i1+1));
			}
			calcCP(k);
		}
		br.close();
	}catch (Exception e) {
		if(br != null) try{ br.close(); }catch(IOException e1){}
		errMes(10);
	}
}

/**
 * Acts on the selected index (fg is not read) and then selects the blank entry again. That fires
 * the item listener once more, with index 0, which changes nothing.
 */
public void procOpt(int fg){
	int n = cbOp.getSelectedIndex();
	if(n == 1) cirFlag = 1 - cirFlag;
	if(n == 2) triFlag = 1 - triFlag;
	if(n == 3){	//Load
		if(param0 != 5) procLoad(1);
		else setInit1(1);
	}
	if(n == 4) procSave();
	cbOp.setSelectedIndex(0);
}

/**
 * Writes the format procLoad reads, with coordinates to three decimals and the same lMode in every
 * header.
 */
public void procSave(){
	JFileChooser fc = new JFileChooser(curDir);
	fc.addChoosableFileFilter(new MyFilter());
	fc.setSelectedFile(new File("cut.dat"));
	int r = fc.showSaveDialog(this);
	File of = fc.getSelectedFile();
	if(r != JFileChooser.APPROVE_OPTION || of==null) return;
	String fn = of.getName();
	// A name without an extension is saved as .dat in the chosen folder.
	if(fn.indexOf(".") < 0) of = new File(of.getPath()+".dat");
	try{
	    FileWriter fw = new FileWriter(of);
	    PrintWriter pw = new PrintWriter(fw);
		for(int i=0;i<3;i++){
 			pw.println(np[i] + ", " + lMode);
 			for(int j=0;j<np[i];j++) pw.println(
  				df3.format(p[i][j][0]) + ", "
  				+ df3.format(p[i][j][1]));
 		} 
		pw.close();
	} catch(IOException e) { errMes(10); }
}

/**
 * Turns the tile by aT degrees about its pivot, moves the pivot to cx+xT, cy+yT, then scales the
 * result by sf2 about the pane centre. For sf2 0.5 and w2 400 the shift is 100, so x 200 stays at
 * 200.
 */
public void setAffine(int k){
	double a = aT[k]*Math.PI/180;
	double s = Math.sin(a);
	double c = Math.cos(a);
	AffineTransform af1 = new AffineTransform(c, -s, s, c, cx+xT[k], cy+yT[k]);
	afnT[k] = new AffineTransform(sf2, 0, 0, sf2, w2/2*(1-sf2), h2/2*(1-sf2));
    afnT[k].concatenate(af1);
}

/**
 * Gives a label a green line border and blue text.
 */
public void setBF1(JLabel label){
	label.setBorder(BorderFactory.createLineBorder(Color.green, 1));
	label.setForeground(Color.blue);
}

public void setBF2(JLabel label){
	label.setBorder(BorderFactory.createLineBorder(Color.green, 1));
}

/**
 * In param0 1 all editing controls are off. The net button needs stage 3 and the tiling button
 * stage 4.
 */
public void setDisable(){
	if(param0 == 1){
		rbL.setEnabled(false);
		rbC.setEnabled(false);
		rb0.setEnabled(false);
		rb1.setEnabled(false);
		rb2.setEnabled(false);
		btnClear.setEnabled(false);
	}
	btnExpa.setEnabled(true);
	btnTile.setEnabled(true);
	if(pMode < 3){
		btnExpa.setEnabled(false);
		btnTile.setEnabled(false);
	}
	if(pMode < 4){
		btnTile.setEnabled(false);
	}
}

/**
 * Puts every cut back to a straight two-point line from vertex k to k+1, resets view, zoom,
 * toggles and file name, and sets the face-order state to the cut index.
 */
public void setInit(){
	pMode = 0;
	alpha = -45;
	rb0.setSelected(true);
	// getsf needs h1 and dy, so this must run after pC has been sized.
	getsf();
	sf2 = 0.5;
	triFlag = 1;
	cirFlag = 1;
	fname = "";

 	for(int i=0;i<2;i++){
  		p[0][0][i] = p0[i];
  		p[0][1][i] = p1[i];
  		p[1][0][i] = p1[i];
  		p[1][1][i] = p2[i];
  		p[2][0][i] = p2[i];
	 	p[2][1][i] = p3[i];
 	}
 	for(int k=0;k<3;k++){
		ks1[k] = ks0[k] = k;
 		np[k] = 2;
		ncq[k] = 0;
 		calcCP(k);
 	}
	// Under param0 3, q[3] must exist before any crossing work; otherwise the joined path is
	// emptied.
	if(param0 == 3){
		calcA3q13();	//q[3]作成
		ncq[3] = 0;
	}else{
		np[3] = nq[3] = ncq[3] = 0;
	}
}

/**
 * param0 1 only loads the default data. Otherwise a top view half as wide as pE is laid out, the
 * data is loaded, and areas, net and tiles are built one after another while the applet is hidden.
 */
public void setInit1(int fg){
	System.out.println("+++ setInit1 +++");
	if(param0 == 1) procLoad(0);
	else{
	// The top view is sized here because pC is never painted in this mode.
	w1 = w2/2;h1 = h2;
	dx = w1/10;
	dy = h1/10;
	x0 = w1/2;
	y0 = dy+(h1-2*dy)*2/3;
	getsf();

	qp0[0] = x0 + (int)(p0[0]/sf);
	qp0[1] = y0 - (int)(p0[1]/sf);
	qp1[0] = x0 + (int)(p1[0]/sf);
	qp1[1] = y0 - (int)(p1[1]/sf);
	qp3[0] = x0 + (int)(p3[0]/sf);
	qp3[1] = y0 - (int)(p3[1]/sf);

	procLoad(fg);
	offiC = pE.createImage(w1, h1);
	offgC = offiC.getGraphics();

	pf.setVisible(false);

	// paintE runs between steps because it sets the grid sizes and triangle origins that calcE and
	// calcT read.
	Graphics g = pE.getGraphics();
	pMode = 3;
      	calcA(1);
	paintE(g);
	pMode = 4;
      	calcE();
	paintE(g);
	pMode = 5;
      	calcT();

	pf.setVisible(true);

	}
}

/**
 * Stores the line mode and recomputes whichever stages already exist, so what is shown matches the
 * new mode.
 */
public void setLineMode(int fg){
	lMode = fg;
	if(pMode < 3)
		for(int k=0;k<3;k++) calcCP(k);
	if(pMode >= 3) calcA(1);
	if(pMode >= 4) calcE();
	if(pMode == 5) calcT();
}

/**
 * Builds the view basis from alpha and beta and projects the four vertices into the inset.
 */
public void setSC3(){
	double a = alpha*Math.PI/180;
	double b = beta*Math.PI/180;
	double sa = Math.sin(a);
	double ca = Math.cos(a);
	double sb = Math.sin(b);
	double cb = Math.cos(b);

	// ex is the horizontal direction at right angles to the azimuth, and ez points along the view
	// at elevation beta.
	ex[0] = -sa;
	ex[1] = ca;
	ex[2] = 0;
	ez[0] = cb*ca;
	ez[1] = cb*sa;
	ez[2] = sb;
	// ey = ez × ex is the screen's up direction.
	ey = vepd(ez, ex);
	qp00 = convGtoS3(p0);
	qp01 = convGtoS3(p1);
	qp02 = convGtoS3(p2);
	qp03 = convGtoS3(p3);
}

/**
 * Cross product vv0 × vv1.
 */
public double[] vepd(double[] vv0, double[] vv1){
	double[] vv = new double[]{0, 0, 0};
	vv[0] = vv0[1]*vv1[2] - vv0[2]*vv1[1];
	vv[1] = vv0[2]*vv1[0] - vv0[0]*vv1[2];
	vv[2] = vv0[0]*vv1[1] - vv0[1]*vv1[0];
	return vv;
}

/**
 * z of (qp1−qp0) × (qp2−qp0); its sign tells which side of qp0-qp1 the point qp2 is on, and 0
 * means they are in line.
 */
public int vepdz(int[] qp0, int[] qp1, int[] qp2){
	return ((qp1[0]-qp0[0])*(qp2[1]-qp0[1])
		-(qp1[1]-qp0[1])*(qp2[0]-qp0[0]));
}

/**
 * Dot product of two 3D vectors.
 */
public double vipd(double[] p0, double[] p1){
	double ipd = 0;
	for(int i=0;i<3;i++) ipd += p0[i]*p1[i];
	return ipd;
}

}
