/*
 * Runs a two-sided territory game in a 120-pixel-wide area. One canvas paints a frame for each
 * nGameState value, and its key handler moves that state on. Painting keeps itself going through
 * callSerially: each frame increments nAniTicker, and a change of state resets it to 0, which is
 * the frame where each screen does its one-time drawing. In play, a key stores a colour in
 * nUsedGCell and switches nTurnStatus to an action state. The next frame checks the move, applies
 * it on mainGCells and passes the turn; in single play the CPU's turn goes through
 * GAME_MAIN_ENEMY_THINK for the GAI move. The reached stage and the music/sound settings are kept
 * in two record stores as 2-byte values.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class NM extends MIDlet{
    /**
     * Values of nGameState that _paint and keyPressed switch on. GAME_SELECT shares the drawing
     * and key handling of GAME_CONTINUE.
     */
    public final static byte GAME_INTRO=0;
    public final static byte GAME_MENU=1;
    public final static byte GAME_SELECT=2;
    public final static byte GAME_CONTINUE=18;
    public final static byte GAME_HELP=20;
    public final static byte GAME_MAIN=3;
    public final static byte GAME_MAIN_ENEMY_THINK=19;
    public final static byte GAME_MAIN_HELP=35;
    public final static byte GAME_END=4;
    public final static byte GAME_WIN=5;
    public final static byte GAME_LOSE=6;
    /**
     * Cells added to player 2's count in battle play, both in the on-board score and in the final
     * result.
     */
    public final static int ADVANTAGE=7;
    // stage number, CPU search depth (aiLevel), CPU's chance in 100 of a random move (aiError)
    public final static int nStage[][]={
			{1,1,30},
			{2,1,25},
			{3,1,20},
			{4,1,15},
			{5,1,10},
			{6,2,20},
			{7,2,15},
			{8,2,10},
			{9,2,5},
			{10,2,0},
			{ 11,3,15},
			{ 12,3,10},
			{ 13,3,10},
			{ 14,3,0 },
			{ 15,3,0 }
    				};
    /**
     * Help text, one screen line per entry. Ani_Help shows nine entries starting at nHelp, and
     * nHelp stops at 18, so the last window ends on the 27th entry, which is empty.
     */
    String [] strInstruct={
			"You start the",
			"game with 2",
			"territories",
			"down in the",
			"left hand",
			"corner.",
			"By picking the",
			"number of one",
			"of the",
			"bordering ones",
			"and pressing",
			"that button,",
			"your move",
			"forward and",
			"expand",
			"your territory.",
			"The aim is",
			"to take",
			"as many as",
			"possible",
			"before",
			"the Evil",
			"General",
			"attempts",
			"the same to",
			"try to win.",
			""
    			
    };
    /**
     * Index 0 labels the player, and index nGameStage+1 labels that stage's opponent, so stage
     * rows 0..14 use entries 1..15.
     */
    public final static String [] charName=
		{"PLAYER 1","SOLDIER","PILOT","KNIGHT","MINER","THIEF","WIZARD","REPAIRMAN","DUSTMAN 1","DUSTMAN 2",
		"WRESTLER","DANCER","PROFESSOR","MONK","SORCERERESS","THE CLERGY"
    };
    
    /**
     * A change of this value is detected in _paint, which restarts nAniTicker at 0 for the new
     * screen.
     */
    public int nGameState=GAME_INTRO;
    public int nGameStage=0;
    public boolean bNewGame=true;
    public boolean bIntroLoaded=false;
    public boolean bNotCondition=false;
    /**
     * Set when the player leaves a running game with key -6. It makes the menu keep CONTINUE
     * highlighted, and it makes GAME_MAIN redraw the whole board on return.
     */
    public boolean bContinue;
    /**
     * The colour picked for the pending move: 1..7 as keyed, or 0 when nothing is picked. The
     * board calls receive it minus one.
     */
    public int nUsedGCell=0;
    int nHuman;
    int nCPU;
    int nStep=0;
    public Command leftCommand = null;
    public Command rightCommand = null;
    
    public GCell mainGCells=new GCell();
    public GIFList mainGIF=new GIFList();
    public FileRead file=new FileRead(this);
    public GAI aiMain=new GAI();
    public byte[] music;
    private Sound sound=null;
    
       
    private Display display;
    
    boolean bMenuRedraw;
    boolean bMainRedraw;
    
    // Menu setting
    int nMenu;
    /**
     * Index of the first strInstruct line shown on the help screen.
     */
    int nHelp;
    /**
     * Cleared when a game starts. From then on, help is labelled BACK and returns to the game
     * instead of the menu.
     */
    boolean bMenu=true;
    /**
     * 1 plays music and 0 mutes it. It also indexes strOnOff in the menu. GetGameData and
     * StoreGameData keep it, together with nSound, across runs.
     */
    int nMusic=1;
    int nSound=1;
    int nGameMode=SINGLE_PLAY;
    public final static byte SINGLE_PLAY=0;
    public final static byte BATTLE_PLAY=1;
    
    /**
     * Whose turn it is and whether that side has picked a colour. keyPressed moves it from a READY
     * value to an ACTION value, and _paint applies the move and passes the turn.
     */
    public int nTurnStatus=0;
    public final static byte PL1_READY=0;
    public final static byte PL1_ACTION=1;
    public final static byte PL2_READY=2;
    public final static byte PL2_ACTION=3;
    public final static byte NOOP=127;
    
    /**
     * Does nothing while music is off. Otherwise it hands the tune name to file.copyMusic and then
     * plays the bytes in music, so the copy has to happen first. Any failure only prints a
     * message.
     */
    public void playMIDI(String sound,int loop){
		if (nMusic==1)
			{
                try
                {
                	file.copyMusic(sound);
                	playSound(loop);
                }
                catch(Exception e)
                {
                	System.out.println("no play midi");
        		}
        	}
  	}
    /**
     * Builds the Sound object once and afterwards stops it and re-initialises it with the current
     * bytes, so only one tone sequence plays at a time. loop is passed straight to play.
     */
    void playSound(int loop){
    	if (music !=null){
	    	try{
	    		if (sound==null)
	    		{
	    			sound=new Sound(music,Sound.FORMAT_TONE);
	    		}
	    		else
	    		{
	    			sound.stop();
	    			sound.init(music,Sound.FORMAT_TONE);
	    		}
	    		sound.play(loop);
	    	}
	        catch(Exception e)
	        {
	        	System.out.println("no play sound");
			}
       	}
    }
    /**
     * Reads record 1 of "nmDB" into nGameStage. If the store does not exist, the exception is
     * caught and nGameStage keeps its current value.
     */
    public void GetLastStage(){    	
    	byte [] b=new byte[2];
    	RecordStore rs=null;
    	String keyName = "nmDB";
    	try {
    		rs=RecordStore.openRecordStore(keyName,false);
			rs.getRecord(1, b, 0);
			
			// Low byte first: bytes {3,0} give stage 3.
			nGameStage=b[0]+(b[1]<<8);
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println("GetLastStage():"+e.toString());
		}

    }
    /**
     * Records 1 and 2 of "nmgDB" hold nMusic and nSound in the order StoreGameData adds them. A
     * missing store leaves both at their defaults of 1.
     */
    public void GetGameData(){
    	byte [] b=new byte[2];
    	RecordStore rs=null;
    	String keyName = "nmgDB";
    	try {
    		rs=RecordStore.openRecordStore(keyName,false);
			rs.getRecord(1, b, 0);
			nMusic=b[0]+(b[1]<<8);
			rs.getRecord(2, b, 0);
			nSound=b[0]+(b[1]<<8);
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println("GetGameData():"+e.toString());
		}

    }
    /**
     * Deletes the store before recreating it, so the added record is the store's first one and
     * gets the ID 1 that GetLastStage reads.
     */
    public void StoreStage(){
     	byte [] b=new byte[2];
    	RecordStore rs=null;
    	String keyName = "nmDB";
    	try{
    		RecordStore.deleteRecordStore(keyName);
    	}
    	catch(Exception e){}
    	try {
    		rs=RecordStore.openRecordStore(keyName,true);
			// Splits the stage into a low and a high byte; stage 14 is stored as {14,0}.
			b[0]=(byte)(nGameStage&255);
			b[1]=(byte)(nGameStage>>8);
			rs.addRecord(b, 0, 2);
			rs.closeRecordStore();
			
		} catch (RecordStoreException e) {
			System.out.println("StoreStage():"+e.toString());
		}
    }
    /**
     * Rebuilds "nmgDB" from scratch so that nMusic becomes record 1 and nSound record 2. Called
     * whenever the menu toggles music.
     */
    public void StoreGameData(){
     	byte [] b=new byte[2];
    	RecordStore rs=null;
    	String keyName = "nmgDB";
    	try{
    		RecordStore.deleteRecordStore(keyName);
    	}
    	catch(Exception e){}
    	try {
    		rs=RecordStore.openRecordStore(keyName,true);
			b[0]=(byte)(nMusic&255);
			b[1]=(byte)(nMusic>>8);
			rs.addRecord(b, 0, 2);
			b[0]=(byte)(nSound&255);
			b[1]=(byte)(nSound>>8);
			rs.addRecord(b, 0, 2);
			rs.closeRecordStore();
			
		} catch (RecordStoreException e) {
			System.out.println("StoreGameData():"+e.toString());
		}
    }
   /**
    * Draws ht/2 horizontal lines both above and below y, blending from color1 at y towards color2
    * at the edges. With ht=18 there are 9 steps, and the outermost pair gets color1 plus 8/9 of
    * the difference, so color2 itself is never reached. An ht below 2 draws nothing, because the
    * loop ends before it would divide by zero.
    */
   public void drawGradientHLine(Graphics g,int x,int y,int ht,int w,int color1,int color2){
      int i,r1,g1,b1,r2,g2,b2;
      r1=(color1&0xff0000)>>16;
      g1=(color1&0xff00)>>8;
      b1=color1&0xff;
      r2=(color2&0xff0000)>>16;
      g2=(color2&0xff00)>>8;
      b2=color2&0xff;
      for (i=0;i<ht/2;i++){
        g.setColor((r1+(r2-r1)*i/(ht/2)<<16)
			 +(g1+(g2-g1)*i/(ht/2)<<8)
			 +(b1+(b2-b1)*i/(ht/2)));
        g.drawLine(x,y+i,x+w,y+i);
        g.drawLine(x,y-i,x+w,y-i);
      }
    }
    /**
     * Shows the canvas and starts it before the stored settings are read, so the first frames use
     * the default music and sound values.
     */
    public void startApp() { 
    		
    	display = Display.getDisplay(this);
  	
        gcMain = new GameCanvas(this,display);
        display.setCurrent(gcMain);
        gcMain.start();

        GetGameData();
    }
       
    // pauseApp be called
    public void pauseApp() { 
		gcMain.pause();
	}

    // destroyApp be called
    public void destroyApp(boolean unconditional) {
		gcMain.destroy();
	}

   /**
    * Covers only the top 125 rows, leaving the soft-key bar below untouched.
    */
   public void clearScreen(Graphics g){
        clearScreen(g,0xffffff);
    }
    public void clearScreen(Graphics g,int color){
        g.setColor(color);
        g.fillRect(0,0,gcMain.getWidth(),125);
    }
    /**
     * x is the centre: half the string's width in the current font is taken off before drawing
     * from the left.
     */
    public void drawStringCenter(Graphics g,String str,int x,int y)
    {
     g.drawString(str,x-(g.getFont().stringWidth(str)/2),y,Graphics.TOP|Graphics.LEFT);
    }
   //draw back GIF&soft button
    public void removeSoft(Graphics g) 
	{
		int i;
		// Opens the clip to the full 133 rows so the bar at rows 125..132 can be repainted, with a
		// stripe on every second row, and the logo drawn from row 133.
		g.setClip(0,0,120,133);
		g.setColor(0);
		g.fillRect(0, 125, 120, 8);
		g.setColor(11581264);
		for (i=0;i<4;i++)
			g.drawLine(0,125+i*2,119,125+i*2);
		GIFList.drawGIFImageRaw(this,"10logo",g,0,133);
		g.setClip(0,0,120,133);
	}
    // Draw a soft button label on the left or right side of the bottom bar
    public void setSoft(Graphics g,String strText,boolean bLeft) 
	{	int wd;
		g.setClip(0,0,120,133);
		// Each small glyph is 5 pixels wide. "MENU" gives wd=20: on the left, a 24-pixel box from
		// x=0 with the text at x=2; on the right, a box from x=100 with the text at x=98.
		wd=strText.length()*5;
		g.setColor(11581264);
		if (bLeft)
		{
			g.fillRect(0,125,1+wd+3,8);
			drawSmallString(g,2,126,strText);
		}
		else
		{
			g.fillRect(120-wd,125,4+wd,8);
			drawSmallString(g,118-wd,126,strText);
		}
		// Leaves the clip above the bar, so later drawing cannot paint over the labels.
		g.setClip(0,0,120,125);		
	}
   /**
    * Draws characters from the "0toz" strip, one 5-pixel cell per character. Only codes 48..90
    * ('0'..'Z') are drawn; other characters, such as spaces, leave an empty cell.
    */
   public void drawSmallString(Graphics g,int x,int y,String strText){
    int i,n;
    for (i=0;i<strText.length();i++)
    	{
    	n=strText.charAt(i);
    	if ((n>47)&&(n<91))
    	{
    		n-=48;
    		// Clips to one glyph's cell and shifts the strip left by n cells. For 'A', n=17, so
    		// the strip is drawn 85 pixels to the left and only its eighteenth glyph shows.
    		g.setClip(x+i*5,y,5,7);
    		mainGIF.drawGIFImage("0toz",g,x+i*5-n*5,y);
		}
    	}
    }

    /**
     * Called once per intro frame with nAniTicker as step. Step 0 draws the loading logo. Steps
     * 1..5 also load the five data files and step 6 starts the intro music. Steps 1..26 each load
     * one image, and any step above 26 reports that loading is complete.
     */
    public boolean LoadImages(Graphics g,int step){
        int i;
// The followings are names of the image files for GIFList.
    	String imgName[]={"option","c0","sidec","sideh","ca","ha","line0","line1","line2","vs","1","2","3","4","5","6","7","ca0","ca1","ca2","ca3","ha0","ha1","ha2","ha3","0toz"};
    	String strDataName[]={"m_intro","m_game","m_lose","s_enemy","s_my"};
        if (step==0){
        	g.setColor(0);
        	g.fillRect(-4,5,gcMain.getWidth()+4,gcMain.getHeight()+5);
        	GIFList.drawGIFImageRaw(this,"ldclogo",g,0,0);
        }
        else {
        	if (step>26){
          	  return true;
            }
        	
        	if (step<6)
        		file.load(strDataName[step-1]);
        	if (step==6)
        		playMIDI("m_intro",0);
        	mainGIF.loadGIF(imgName[step-1]);
        }
        return false;
    }
   /**
    * Reveals the "manastone" image from the top in proportion to step: step 25 opens the full
    * 68-row clip.
    */
   public void setProgress(Graphics g,int step){
    g.setClip(0,26,120,68*step/25);
	mainGIF.drawGIFImage("manastone",g,36,26);
   }
   /**
    * The game continues while both sides get a nonzero getChoice result. Otherwise finalize is
    * called for the side that still has one, the counts are taken and the end screen is chosen. In
    * battle play the result always goes to GAME_WIN, and that screen decides the winner. In single
    * play the player needs more than 45 cells to win.
    */
   public boolean isGameOver(){
    if ((mainGCells.getChoice(true)!=0)&&(mainGCells.getChoice(false)!=0))
        return false;
    if (mainGCells.getChoice(true)==0)
        mainGCells.finalize(false);
    else
        mainGCells.finalize(true);
    nHuman=mainGCells.getCount(true);
    nCPU=mainGCells.getCount(false);
	if (nGameMode==BATTLE_PLAY)
	    nGameState=GAME_WIN;
	else if(nHuman>45)
		nGameState=GAME_WIN;
	else
	    nGameState=GAME_LOSE;
	return true;
   }
   public void drawCell(Graphics g,int x,int y,int nCell){
        // iman marks a human cell and icpu a CPU cell; other values are colour indices drawn with
        // the images "1".."7".
        switch(nCell){
        case GCell.iman:
        case GCell.icpu:
            if (nCell==GCell.iman)
                mainGIF.drawGIFImage("ha",g,x,y+1);
            else
                mainGIF.drawGIFImage("ca",g,x,y+1);
            break;
        default:
            mainGIF.drawGIFImage(""+(nCell+1),g,x,y+1);
        }	
   }
   /**
    * Repaints the whole board in a grid with 11-pixel columns and 10-pixel rows, where odd columns
    * sit 5 pixels lower. It then shows the cell difference; in battle play ADVANTAGE is taken off,
    * so 40 cells against 30 shows +3.
    */
   public void displayCells(Graphics g){
    int y,i,j;
    i=0;
	g.setColor(0xffffff);
	g.fillRect(0,0,120,125);
	mainGIF.drawGIFImage("sidec",g,3,0);
	mainGIF.drawGIFImage("sideh",g,1,97);
	for (i=0;i<GCell.MAX_COL;i++) {
	// odd columns are drawn half a cell lower
	if (i==(i/2)*2) y=0;
	else y=1;
	for (j=0;j<GCell.MAX_ROW;j++) {
		if (y!=0) drawCell(g,i*11+2,j*10+10,mainGCells.getGCell(i,j));
		else drawCell(g,i*11+2,j*10+5,mainGCells.getGCell(i,j));
	}
	}
	if (nGameMode==SINGLE_PLAY)	drawSignedNumber(g,mainGCells.getCount(true)-mainGCells.getCount(false),3,111);
	else drawSignedNumber(g,mainGCells.getCount(true)-mainGCells.getCount(false)-ADVANTAGE,3,111);
   }
   /**
    * Redraws only the side panel and the signed difference, using the same formula as
    * displayCells.
    */
   public void displayScore(Graphics g){
	   	mainGIF.drawGIFImage("sideh",g,1,97);
		if (nGameMode==SINGLE_PLAY) drawSignedNumber(g,mainGCells.getCount(true)-mainGCells.getCount(false),3,111);
		else drawSignedNumber(g,mainGCells.getCount(true)-mainGCells.getCount(false)-ADVANTAGE,3,111);
   }
   /**
    * Draws animation frame anim (0..3, picking images such as "ha2") over every cell owned by one
    * side. The y offsets of 11 and 6 equal drawCell's positions plus its 1-pixel shift, so the
    * frames cover the cells exactly.
    */
   public void displaySideCell(Graphics g,boolean bHuman,int anim){
   	int i,j,x,n;
    n=0;
    String strImg;
    if (bHuman){
        n=GCell.iman;
        strImg="ha";
    }
    else {
        n=GCell.icpu;
        strImg="ca";
    }
	for (i=0;i<GCell.MAX_COL;i++) {
	if (i==(i/2)*2) x=0;
	else x=1;
	for (j=0;j<GCell.MAX_ROW;j++) {
		if (mainGCells.getGCell(i,j)==n){
		if (x!=0) mainGIF.drawGIFImage(strImg+anim,g,i*11+2,j*10+11);
		else mainGIF.drawGIFImage(strImg+anim,g,i*11+2,j*10+6);
		}
	}
 	}
   }

   /**
    * Positive values get a leading '+'; zero prints as "0".
    */
   public void drawSignedNumber(Graphics g,int n,int x,int y){
       g.setColor(0);
       if (n>0)
           g.drawString("+"+n,x,y,Graphics.TOP|Graphics.LEFT);
       else
           g.drawString(""+n,x,y,Graphics.TOP|Graphics.LEFT);
   }
  
    /**
     * Full-screen canvas whose paint calls _paint for the current state. While bAnimation is set,
     * each paint queues run through callSerially, and run repaints, so frames follow one another.
     */
    class GameCanvas extends FullCanvas implements Runnable{
        NM parent;
        private Display display;
        private Image imgBack,imgEnemy;
        /**
         * Starts at -1 so that the first frame always counts as a change of state and starts at
         * tick 0.
         */
        private int nLastGameState;    
        /**
         * Frames painted since the current state began, counting from 0. The one-time setup of
         * each screen runs at 0, and multi-frame effects are keyed on later values.
         */
        int nAniTicker;
        boolean bAnimation;
    
        GameCanvas(NM parent,Display display){
            nLastGameState=-1;
            nAniTicker=0;
            bAnimation=false;
            this.parent=parent;
            this.display=display;
        }    
        public void start(){
        }
    
        public void pause(){
        }
    
        public void destroy(){
        }
    
        public void run(){
             repaint();
        }
        public void StartAnimation(){
        	bAnimation=true;
        	nAniTicker=0;
        }
    
        public void StopAnimation(){
        }
    
        /**
         * Loads one resource per frame until LoadImages reports that loading is complete, then
         * shows the front page with the ENTER label. bIntroLoaded stops further loading and
         * enables the intro's keys.
         */
        public void Ani_Intro(Graphics g){
        	if (!bIntroLoaded)
        		if (LoadImages(g,nAniTicker))
        	{
        		GIFList.drawGIFImageRaw(this,"frontpage",g,0,0);
        		
                bIntroLoaded=true;
                removeSoft(g);
                setSoft(g,"ENTER",true);
                StopAnimation();
        	}
        }
        /**
         * Draws only when bMenuRedraw is set, which key handling sets after each press, so an idle
         * menu is not repainted.
         */
        public void Ani_Menu(Graphics g){
            String strOnOff[]={"Off","On"};
            if (bMenuRedraw){
            	bMenu=true;
                g.setColor(0xffffff);
                g.fillRect(0,0,120,125);
                mainGIF.drawGIFImage("option",g,0,0);
                // The highlight bar is centred on the selected entry's row: 15 pixels per entry,
                // starting at 33.
                drawGradientHLine(g,7,33+nMenu*15,18,105,0xf7ceb5,0x6b3108);
                g.setColor(0);
                drawStringCenter(g,"NEW GAME",60,27);
                drawStringCenter(g,"CONTINUE",60,42);
                drawStringCenter(g,"VS PLAY",60,57);
                drawStringCenter(g,"MUSIC-"+strOnOff[nMusic],60,72);
                drawStringCenter(g,"HELP",60,87);
                drawStringCenter(g,"EXIT",60,102);
                // Each label is drawn a second time, one pixel to the right, to thicken the text.
                drawStringCenter(g,"NEW GAME",61,27);
                drawStringCenter(g,"CONTINUE",61,42);
                drawStringCenter(g,"VS PLAY",61,57);
                drawStringCenter(g,"MUSIC-"+strOnOff[nMusic],61,72);
                drawStringCenter(g,"HELP",61,87);
                drawStringCenter(g,"EXIT",61,102);
                bMenuRedraw=false;
            }
        }
        public void Ani_Help(Graphics g){
        if (nAniTicker==0){
        	clearScreen(g);
			g.setColor(0);
		    g.fillRect(0,0,128,128);
        }

        mainGIF.drawGIFImage("option",g,0,0);
		g.setClip(0,0,128,120);
		 // Shows a nine-line window of strInstruct starting at nHelp, 13 pixels per line.
		 for (int i=nHelp;i<nHelp+9;i++){
		  g.setColor(0);
		  g.drawString(strInstruct[i],10,15+(i-nHelp)*13,Graphics.TOP|Graphics.LEFT);
		 }
		removeSoft(g);
		if (bMenu) setSoft(g,"MENU",true);
		else setSoft(g,"BACK",true);
		g.setClip(0,0,128,128);


        }
		/**
		 * Warning banner shown when the picked colour cannot be used. The next frame's full redraw
		 * clears it.
		 */
		public void displayNotCondition(Graphics g){
		g.setColor(0xff2000);
		g.fillRect(0,3,119,40);
        g.setColor(0);
        g.drawRect(0,3,119,40);
        drawStringCenter(g,"This is not",60,10);
        drawStringCenter(g,"Closed Color",60,25);
	    
        }
        public void paint(Graphics gj){
	        _paint(gj);
    	    if (bAnimation)
            display.callSerially(this);
        }
        public void _paint(Graphics g) {

            // After this shift, fills that start at (-4,5) land on the screen's top-left corner.
            g.translate(4,-5);
            // This is the beginning of animation in each game state.
            nAniTicker++;
            // Increments before the check, so a change of state resets the count to 0 after the
            // increment, and the new screen's first frame sees exactly 0.
            if (nGameState!=nLastGameState){
               StartAnimation();
               nLastGameState=nGameState;
            }
            switch (nGameState){
              case GAME_INTRO:
            	if (nAniTicker==0){
            		g.setColor(0);// Pulling down of black curtain all. 
            		g.fillRect(-4,5,gcMain.getWidth()+4,gcMain.getHeight()+5);
            	}
                Ani_Intro(g); 
                break;
	          case GAME_MENU:
	             if (nAniTicker==0){
	            	 if (!bContinue)
	            		 nMenu=0;
	            	 bMenuRedraw=true;
	            	 removeSoft(g);
	             	 setSoft(g,"SELECT",true);
	             }
	             Ani_Menu(g);
	             break;
	          case GAME_HELP:
		       	 if (nAniTicker==0){
		       		 nMenu=0;
		       		 bMenuRedraw=true;
		       	 }
	    	     Ani_Help(g);
	    	     break;
              // Falls through into GAME_CONTINUE on purpose: a new game is the stage screen with
              // the stage reset to 0.
              case GAME_SELECT:
               if (nAniTicker==0){
                nGameStage=0;
               }
	           case GAME_CONTINUE:
                if (nAniTicker==0){
	                 playMIDI("m_game",1);
	                 Random rnd=new Random();
					 String strVS;
					 g.setColor(0);
        			 g.fillRect(-4,5,128,128);
        			 g.setColor(0xffffff);
        			 if (nGameMode==SINGLE_PLAY){
    					strVS="STAGE "+(nGameStage+1);
    					drawStringCenter(g,strVS,60,7);
    					drawStringCenter(g,strVS,61,7);					 
        			 }
        			 else 
        			 {
        				 // Battle play shows a random opponent from stage rows 0..13. Math.abs
        				 // keeps a negative remainder such as -5 in range as 5.
        				 nGameStage=Math.abs(rnd.nextInt()%14);
    					 strVS="VS PLAY";
    					 drawStringCenter(g,strVS,60,7);
    					 drawStringCenter(g,strVS,61,7);					 
        			 }
					 try{
					 	// Loads the opponent portrait numbered by the stage's first column, so
					 	// stage row 0 loads "/images/c1.png".
					 	imgEnemy=Image.createImage("/images/c"+nStage[nGameStage][0]+".png");
					 }
					 catch(Exception e){}
					 mainGIF.drawGIFImage("c0",g,0,20);
					 g.drawImage(imgEnemy,80,65,Graphics.TOP|Graphics.LEFT);
            	     bNewGame=true; 
                removeSoft(g);
                setSoft(g,"START",true);
               }
            	 // Frames 1..3 play the line animation at the upper spot ("line1", "line2",
            	 // "line0"), frame 4 adds the player's name, frames 5..7 play it at the lower
            	 // spot, and frame 8 adds the opponent's name and "vs".
            	 g.setColor(0xa0a050);
            	 if (nAniTicker<4) mainGIF.drawGIFImageCenter("line"+nAniTicker%3,g,80,48);
            	 if (nAniTicker==4) {
            		 drawGradientHLine(g,40,48,28,80,0xffffff,0x7f);
            		 g.setColor(0);
            		 g.drawString(charName[0],80,43,Graphics.TOP|Graphics.HCENTER);
            		 g.drawString(charName[0],81,43,Graphics.TOP|Graphics.HCENTER);
            	 }
            	 if ((nAniTicker>4)&&(nAniTicker<8)) mainGIF.drawGIFImageCenter("line"+nAniTicker%3,g,40,94);
       		 	 if (nAniTicker==8) {
         		 drawGradientHLine(g,0,94,28,79,0xffffff,0x7f0000);
       			  g.setColor(0);
       			  g.drawString(charName[nGameStage+1],40,89,Graphics.TOP|Graphics.HCENTER);
       			  g.drawString(charName[nGameStage+1],41,89,Graphics.TOP|Graphics.HCENTER);
           		  mainGIF.drawGIFImageCenter("vs",g,60,71);
           		  StopAnimation();
       			 }
            	break;
              // Each frame of play first does any pending setup or redraw, then handles the turn,
              // then hands a single-play CPU turn over to GAME_MAIN_ENEMY_THINK.
              case GAME_MAIN:
            	if (bContinue){
            		bMainRedraw=true;
            		bContinue=false;
            	}
            	// Set on the stage screen. It resets and shuffles the board and chooses who moves
            	// first before the first board is drawn.
            	if (bNewGame){
            	    if (nMusic ==1 )
            	    	sound.stop();
                	bMenu=false;
                	g.setColor(0);
                	g.fillRect(-4,5,130,128);
                	nUsedGCell=0;  
                	mainGCells.init();
                	mainGCells.shuffle();
                	nTurnStatus=PL1_READY;
                    // In single play the CPU moves first from stage row 8 onwards, that is, from
                    // stage 9.
                    if ((nGameStage>7)&&(nGameMode==SINGLE_PLAY))
         	                		  nTurnStatus=PL2_READY;
                	bNewGame=false;
                	displayCells(g);
                	removeSoft(g);
                	setSoft(g,"MENU",true);
                }
            	if (bMainRedraw){
            		displaySideCell(g,true,0);
            		displaySideCell(g,false,0);
            		displayCells(g);
            		displayScore(g);
            		removeSoft(g);
            		setSoft(g,"MENU",true);
            		bMainRedraw=false;
            	}
            	// READY states only animate the waiting side. ACTION states apply the colour that
            	// keyPressed or the AI left in nUsedGCell.
            	switch (nTurnStatus){
              	  case PL1_READY:
                     displaySideCell(g,true,nAniTicker&3);
                     break;
              	  case PL1_ACTION:
              	  case PL2_ACTION:
                 	 // Only a colour that has been picked (a positive value) is applied; otherwise
                 	 // the frame just waits.
                 	 if ((nUsedGCell!=0)&&(nUsedGCell>0)) {
                 		 if (nTurnStatus==PL1_ACTION){
                 			 // A colour the mover may not use cancels the pick and gives the turn
                 			 // back to the same side, and bNotCondition schedules a full redraw on
                 			 // the next frame to clear the warning.
                 			 if (!mainGCells.isThisColorAvail(true,(byte)(nUsedGCell-1))){
                 				 displayNotCondition(g);
                 				 bNotCondition=true;
                 				 nUsedGCell=0;
                 				 nTurnStatus=PL1_READY;
                 				 return;
                 			 }
                 			 mainGCells.UseGCell(nUsedGCell-1,true);
                 			 nTurnStatus=PL2_READY;
                 		 }
                 		 else{
                 			 if (!mainGCells.isThisColorAvail(false,(byte)(nUsedGCell-1))){
                 				 displayNotCondition(g);
                 				 bNotCondition=true;
                 				 nUsedGCell=0;
                 				 nTurnStatus=PL2_READY;
                 				 return;
                 			 }
                 			 mainGCells.UseGCell(nUsedGCell-1,false);
                 			 nTurnStatus=PL1_READY;
                 		 }
                 		 // After a valid move the pick is cleared, and the mover's cells are
                 		 // redrawn still, without the animation frame.
                 		 nUsedGCell=0;
                 		 if (nTurnStatus==PL2_READY)
                 			 displaySideCell(g,true,0);
                 		 else
                 			 displaySideCell(g,false,0);
                 		 displayScore(g);
                 		 // When the game has ended, isGameOver has already set the end state, so
                 		 // the rest of this frame is skipped.
                 		 if(isGameOver())return;
                 	 }
                     break;
                  case PL2_READY:
                     if (nGameMode==BATTLE_PLAY)
                  	  displaySideCell(g,false,nAniTicker&3);
                     break;
                 }
                 // The portrait and the "Think" label are painted in this frame, and the search
                 // runs only on the next frame, in GAME_MAIN_ENEMY_THINK.
                 if ((nGameMode==SINGLE_PLAY)&&(nTurnStatus==PL2_READY)){
                  g.setColor(0xffffff);
                	g.fillRect(75,7,40,77);
                    g.drawImage(imgEnemy,75,7,Graphics.TOP|Graphics.LEFT);
                  g.setColor(0);
               	  g.drawRect(75,7,40,77);
                  drawStringCenter(g,"Think",96,68);
                  nGameState=GAME_MAIN_ENEMY_THINK;
               	}
                		  if (bNotCondition){
                  			bMainRedraw=true;
                  			bNotCondition=false;
               			  }

		       break;
	         // Configures the AI from the stage row's search depth and random-move chance, takes
	         // its colour, and returns to GAME_MAIN in PL2_ACTION, so the move is applied and
	         // checked exactly like a keyed one.
	         case GAME_MAIN_ENEMY_THINK:
	       	  aiMain.init(nStage[nGameStage][1],nStage[nGameStage][2]);
	          nUsedGCell=aiMain.Thinking(mainGCells,false);
	          nTurnStatus=PL2_ACTION;
	          nGameState=GAME_MAIN;
	          bMainRedraw=true;
	          playMIDI("s_enemy",1);
	          break;
              case GAME_END:
                if (nAniTicker==0){
                 g.setColor(0xffffff);
    	         g.fillRect(0,0,120,133);
    	         removeSoft(g);
    	         setSoft(g,"EXIT",false);
	    	     setSoft(g,"MENU",true);
	             GIFList.drawGIFImageRaw(this,"end",g,0,0);
        	     g.setColor(0);
                 drawStringCenter(g,"Thanks.",60,40);
                 drawStringCenter(g,"MANASTONE",60,70);
                 drawStringCenter(g,"..To be continued",60,100);
                 drawStringCenter(g,"Thanks.",61,40);
                 drawStringCenter(g,"MANASTONE",61,70);
                 drawStringCenter(g,"..To be continued",61,100);
                 StopAnimation();
                }
                break;
               // Drawn once, on the first frame. In single play, the NEXT key then advances the
               // stage from keyPressed or _commandAction.
               case GAME_WIN:
                if (nAniTicker==0){
                    g.setColor(0);
                    g.fillRect(-4,5,128,128);
                    removeSoft(g);
                    setSoft(g,"NEXT",true);
                    if (nGameMode==BATTLE_PLAY)
                    {
                        // 40 cells against 33 reads as 40 to 40 and goes to player 2, since a tie
                        // is not a win for player 1.
                        if (nHuman>nCPU+ADVANTAGE)
                        {
                            drawGradientHLine(g,0,63,130,120,0xffffff,0x7f);
                            mainGIF.drawGIFImage("c0",g,40,20);
                            g.setColor(0);
                            g.drawString("Player 1 won, "+nHuman+" to "+(nCPU+ADVANTAGE),60,100,Graphics.TOP|Graphics.HCENTER);
                        }
                        else{
                            drawGradientHLine(g,0,63,130,120,0xffffff,0x7f0000);

                            g.drawImage(imgEnemy,60,20,Graphics.TOP|Graphics.HCENTER);
                            g.setColor(0);
                            g.drawString("Player 2 won, "+(nCPU+ADVANTAGE)+" to "+nHuman,60,100,Graphics.TOP|Graphics.HCENTER);
                        }
                        removeSoft(g);
                        setSoft(g,"MENU",true);
                    }
                    else{
                    drawGradientHLine(g,0,63,130,120,0xffffff,0x7f);
                    mainGIF.drawGIFImage("c0",g,40,20);
                    g.setColor(0);
                    g.drawString("You won, "+nHuman+" to "+nCPU,60,100,Graphics.TOP|Graphics.HCENTER);
                    }

                    // The portrait is dropped after its last use. The stage screen loads it again
                    // before the next game.
                    imgEnemy=null;
					System.gc();                    
                    StopAnimation();
                }
                break;
               case GAME_LOSE:
                   if (nAniTicker==0){
                       g.setColor(0);
                       g.fillRect(-4,5,128,128);
                   removeSoft(g);
                   setSoft(g,"RETRY",true);
                   drawGradientHLine(g,0,63,130,120,0xffffff,0x7f0000);

                   g.drawImage(imgEnemy,60,20,Graphics.TOP|Graphics.HCENTER);
                   imgEnemy=null;
					System.gc();                    


                   g.setColor(0);
                   // The CPU's count comes first here, since it is the winner.
                   g.drawString("You lost, "+nCPU+" to "+nHuman,60,100,Graphics.TOP|Graphics.HCENTER);
                   StopAnimation();
                   }
                   break;
                
	       	 }
	} 
      /**
       * Turns keys into state changes. Most screens redraw on the next frame because the state
       * changes or a redraw flag is set.
       */
      public void keyPressed(int keyCode){
            int gameAction=getGameAction(keyCode);
			
            switch (nGameState){
               case GAME_INTRO:
                // Keys do nothing until loading has finished.
                if (bIntroLoaded)
                if (keyCode==-6)
                {
                	nGameState=GAME_MENU;
                	bMenuRedraw=true;
                }
                break;
               case GAME_MENU:
                 switch(gameAction){
                   // Adding 6 before subtracting keeps the remainder non-negative: from entry 0,
                   // UP gives 5, the last entry.
                   case UP:
                   nMenu+=6;
                   nMenu--;
                   nMenu%=6;
                   break;
                   case DOWN:
                   nMenu++;
                   nMenu%=6;
                   break;
                   default:
                       switch(nMenu){
                        case 0:
                            nGameMode=SINGLE_PLAY;
                            nGameState=GAME_SELECT;
                            break;
                        case 1:
                            // bContinue is set when the player left a running game through the
                            // menu; then the board is resumed at its own stage, otherwise the last
                            // saved stage is shown in single play.
                            if (bContinue)
                            	nGameState=GAME_MAIN;
                            else {
                                nGameState=GAME_CONTINUE;
                                nGameMode=SINGLE_PLAY;
                                GetLastStage();                                
                            }
                        break;
                        case 2:
                            nGameMode=BATTLE_PLAY;
                            nGameState=GAME_SELECT;
                            break;
                        // Toggles music between 1 and 0, stops the tune when it is muted, restarts
                        // the intro tune when it is unmuted, and saves the settings.
                        case 3:
                        	nMusic++;
                        	nMusic%=2;
                        	if ((nMusic==0)&&(sound !=null)) {try{sound.stop();}catch(Exception e){}}
                        	else playMIDI("m_intro",1);
                        	StoreGameData();
                        break;
                        case 4:
                        	nGameState=GAME_HELP;
     						break;
                        case 5:
                        	destroyApp(false);
               			notifyDestroyed();
                        break;
                        default:
                    }
                   break;
                 }
               bMenuRedraw=true;
               break;
              case GAME_SELECT:
              	case GAME_CONTINUE:              
            		nGameState=GAME_MAIN;         	      
                break;
              case GAME_MAIN_HELP:
            	  break;
              case GAME_MAIN:
            	  // Input is accepted only from a side in a READY state: player 1, or player 2 in
            	  // battle play. The CPU never takes keys.
            	  if (nTurnStatus==PL1_READY||(nTurnStatus==PL2_READY && nGameMode==BATTLE_PLAY)){
            	   nUsedGCell=0;
                switch (keyCode){
                 // keys '1'..'7' pick cell colours 1..7
                 case '7':
                     nUsedGCell++;
                 case '6':
                     nUsedGCell++;
                 case '5':
                     nUsedGCell++;
                 case '4':
                     nUsedGCell++;
                 case '3':
                     nUsedGCell++;
                 case '2':
                     nUsedGCell++;
                 case '1':
                     nUsedGCell++;
                   // Each key falls through the cases below it, so '3' increments three times and
                   // stores colour 3.
                   if (nTurnStatus==PL1_READY){
                       nTurnStatus=PL1_ACTION;
                       playMIDI("s_my",1);
                   }
                   if (nTurnStatus==PL2_READY){
                       nTurnStatus=PL2_ACTION;
                       playMIDI("s_enemy",1);
                   }
                   repaint();
                   break;

                // Leaves for the menu with CONTINUE highlighted, keeping the board as it is so
                // play can resume.
                case -6:
                    nGameState=NM.GAME_MENU;
                    bContinue=true;
                    nMenu=1;
                    break;
                 default:   
                 }}
              
             break;  
            case GAME_END:
               switch(keyCode){
               case -7:
               destroyApp(false);
               notifyDestroyed();
                break;
                case -6:
                nGameState=GAME_MENU;
                break;
               }
              break;
            case GAME_WIN:
            	// Saves the next stage after each single-play win. Winning stage row 14 reaches
            	// 15, which shows the end screen and saves 0, so the next CONTINUE starts from the
            	// first stage.
            	if (nGameMode==SINGLE_PLAY) {    
                nGameStage++;
                if (nGameStage==15) {
                    nGameState=GAME_END;
                    nGameStage=0;
                }
                else{
                	nGameState=GAME_CONTINUE;
                }
                StoreStage();
                break;
            	}
            	else
            		nGameState=GAME_MENU;
            // A battle-mode win falls through here and returns to the menu; single play leaves
            // through the break above.
            case GAME_LOSE:
               nGameState=GAME_MENU;
               break;
            case GAME_HELP:
             // UP and DOWN scroll the help text within 0..18. Any other action leaves help, for
             // the menu or back to the game depending on bMenu.
             switch(gameAction){
            	case UP:
            		nHelp--;
            		if (nHelp<0) nHelp=0;
            		break;
            	case DOWN:
            		nHelp++;
            		if (nHelp>18) nHelp=18;
            		break;
            	default:
            		if (bMenu) nGameState=GAME_MENU;
            		else {nGameState=GAME_MAIN;bMainRedraw=true;}
            		break;
             }
            bMenuRedraw=true;
            break;
          }
        }
    }
    
    /**
     * Soft-key handler: left selects or advances on most screens, and right leaves the intro or
     * returns from GAME_MAIN_HELP to play. It repaints only when the state has changed.
     */
    public void _commandAction(boolean left){
    	int oldState=nGameState;
    	boolean redraw=false;
    	if (left){
            switch (nGameState){
              case GAME_INTRO:
                if (bIntroLoaded){
                    nGameState=GAME_MENU;
                }
                break;
              case GAME_MENU:
                // Passes key '0' to the menu handler, where any game action other than UP or DOWN
                // acts on the highlighted entry.
                gcMain.keyPressed('0');
                break;
              case GAME_SELECT:
              case GAME_CONTINUE:
                  nGameState=GAME_MAIN; 
                    break;
                 case GAME_MAIN:
                     // GAME_MAIN_HELP has no drawing in _paint and ignores keys in keyPressed. The
                     // right soft key brings play back.
                     nGameState=GAME_MAIN_HELP;
                     break;
              case GAME_END:
            	  nGameState=GAME_INTRO;
            	  break;
              case GAME_WIN:
            	  if (nGameMode==SINGLE_PLAY) {    
                  nGameStage++;
                  if (nGameStage==15) {
                      nGameState=GAME_END;
                  }    
                  else
                  	nGameState=GAME_CONTINUE;
            	  }
            	  else{
            		  nGameState=GAME_MENU;
                      nGameState=GAME_MENU;
            	  }
            	  break;
              case GAME_LOSE:
            	  nGameState=GAME_MENU;
            	  break;
            }
    	}
            else{
            switch (nGameState){
              case GAME_INTRO:
            	destroyApp(false);
           		notifyDestroyed();
           		break;
               case GAME_MAIN_HELP:
                nGameState=GAME_MAIN;
                break;
            }
    	
   		}
            if (nGameState!=oldState) redraw=true;
            if (redraw){
            	gcMain.repaint();
            }

        }

  /**
   * The canvas created in startApp. pauseApp, destroyApp and the drawing helpers all go through
   * it, so none of them may run before startApp.
   */
  GameCanvas gcMain;
}
