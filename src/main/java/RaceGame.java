/*
 * Runs a 3D racing game on the M3G API from one game thread (run): it plays the intro, loads asset
 * sets through setScreen and then loops over menus built with beginMenu/addTrackItem and driven by
 * selectRow. A race goes runRace → prepareRace → introLoop → runMenu → countdown → raceLoop, and
 * each frame updateCarPhysics reads keys, moves the car, resolves ground and wall contact against
 * a 16-slot ring of built segments kept by prepareSegments, and in multiplayer calls syncState to
 * trade fixed-point state packets over a Bluetooth link. All drawing goes through showFrame, which
 * dispatches on the shared screenState field and, in landscape mode, draws into a rotated
 * offscreen image. Nearly all state lives in fields shared between these methods, so callers set
 * screenState (and restore it) around any blocking loop that calls showFrame.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

    /**
     * The class is its own Runnable: initScreen starts one thread that runs the whole game flow in
     * run(), and all painting happens on that thread through showFrame rather than through paint
     * callbacks.
     */
    class RaceGame extends GameScreen implements Runnable {
    	/**
    	 * Called when the canvas leaves the screen; the flag makes updateCarPhysics return -1
    	 * (abort to menu) on its next frame when pausing is allowed, and makes selectRow discard
    	 * pending keys.
    	 */
    	protected void hideNotify(){
    		pauseRequested = true;
    	}

        public RaceGame(TheMidlet parent) { super(parent); }
        
        /**
         * Sizes checkpointIndex to maxCars+1 = 4 slots: three intermediate checkpoints plus the
         * finish line.
         */
        final int maxCars=3;
        final boolean useCompat=false;
        final int lineSpacing=3;
        final boolean autoReplay=true;
        final int stepCount=4,menuSpacing=8;
        /**
         * Each array is indexed by car id 0..3. levelBase also sets the top speed in
         * updateCarPhysics as levelBase[car]/10, e.g. car 0 tops out at 6.0; levelMid and
         * levelHigh only feed the preview gauges.
         */
        final static int levelBase[]={60, 68, 75, 80},levelMid[]={20, 60, 90, 80},levelHigh[]={40, 80, 80, 90}; // property gauges per car
        /**
         * Stays null until initScreen runs once, which is what keeps initScreen from starting a
         * second thread.
         */
        Thread gameThread;
        /**
         * Set by hideNotify or when isShown() is false; updateCarPhysics turns it into a -1
         * return, selectRow clears it along with the keys, and the countdown and race resume reset
         * it before timing starts.
         */
        boolean pauseRequested;
        GameStrings textStrings;
        SaveData saveData;                               // saved progress and settings
        /**
         * run() replaces this with either a SoundBank (sound on) or a plain StateNode (sound off);
         * every caller goes through the same play/stopSounds/playingIndex calls either way.
         */
        StateNode soundPlayer;                           // sound player
        
        // === camera and rendering state (M3G) ===
        Graphics3D graphics3D;                           // M3G renderer
        /**
         * Built by loadTexture with the shadow option so the ground tiles carry baked random
         * shadow masks, then handed to TrackSegment.initialize.
         */
        Texture2D squaresTexture;                        // ground texture tiles
        /**
         * Seven entries: 0-2 come from the current scenery folder, 3-6 are shared. loadTrackFile
         * assigns 3 to the finish line, 5 to the three checkpoints, a random 0-2 where a record
         * asks for one, and 6 to one segment of track index 4.
         */
        Sprite2[] billboards;                            // billboards for track sides
        Camera camera;                                   // 3D camera
        /**
         * cameraBase is rebuilt from cameraRig at the start of each drawRace and every car
         * transform starts from it; tempTransform is created in loadCarModels, so setScreen(1)
         * must run before any car is drawn.
         */
        Transform cameraBase,tempTransform;              // camera and scratch transforms
        Background background;                           // clear background state
        /**
         * Four meshes indexed by car id; exchangeNames also uses the array length to reject an
         * out-of-range opponent car.
         */
        Mesh[] carModels;                                // car body meshes
        Texture2D[] carTextures;                         // car body textures
        Mesh wheelModel;                                 // shared wheel mesh
        Texture2D wheelTexture;                          // shared wheel texture
        Image backgroundImage;                           // horizon background image
        /**
         * Filled above and below the horizon strip in drawRace wherever the background image does
         * not reach.
         */
        int skyColor,groundColor;                        // sky and ground colours
        
        // === track data ===
        int segmentCount;                                // number of segments in current track
        /**
         * Allocated once with room for 256 segments and reused across tracks; loadTrackFile fills
         * the first segmentCount entries.
         */
        SegmentParams[] trackSegments;                   // track segment definitions
        /**
         * Segment x always lives in slot x%16. prepareSegments fills a window of 15 consecutive
         * segments around the camera, so no two live segments ever share a slot.
         */
        TrackSegment[] segmentCache;                     // cached built segments (indexed modulo 16)
        
        // === car state ===
        FlagTable frontContacts=new FlagTable(),sideContacts=new FlagTable(); // segment contact test results
        /**
         * True when the camera faces along the track's forward direction, which is the correct way
         * to drive: drawRace then draws segments ahead of cameraRig.lap, and once the race is 3 s
         * old a false value shows the wrong-way message.
         */
        boolean reversed;
        /**
         * Its lap field holds the track index of the segment under the camera, which is the centre
         * of the prepared segment window, not a lap counter.
         */
        RacerState cameraRig=new RacerState();           // camera follower
        CarState playerCar=new CarState();               // physics state of local car
        /**
         * mode 0 is championship, 1 time trial and 2 multiplayer; time counts tenths of a second;
         * checkpoint counts checkpoints passed, 4 meaning finished.
         */
        SaveState raceState=new SaveState();             // progress and timing
        String centerMessage;                            // countdown and warning text
        /**
         * Used only for the driving viewport in prepareLayout(true); menus use the full screen.
         */
        int marginTop,bottomMargin;                      // 3D viewport top and bottom margins
        int timeDeltaColor,timerColor;                   // delta text colour, timer colour
        String timeDeltaText;                            // formatted delta-to-best-time text
        /**
         * Set to two seconds of frames at a checkpoint and decremented once per drawRace, so the
         * delta text hides after about 2 s.
         */
        int timeDeltaTimer;                              // frames remaining for delta message
        boolean showTimer;                               // show race timer in corner?
        /**
         * baseTime is the time in the first row of the table runMenu built (best time or leading
         * rival), negative when there is none. startTimeOffset is the clock, in tenths, at which
         * the race time counts from zero.
         */
        int baseTime,startTimeOffset;
        /**
         * Filled by loadTrackFile: entries 0-2 at the quarter points of the track, entry 3 five
         * segments before its end.
         */
        int checkpointIndex[]=new int[maxCars+1];        // segment index of each checkpoint
        boolean finished;                                // race complete?
        /**
         * Set to two thirds of a second of frames at the finish, so the last frames play out
         * before updateCarPhysics reports 1.
         */
        int finishCountdown;                             // frames to wait before reporting finish
        
        // === networking (Bluetooth multiplayer) ===
        BluetoothLink link;                              // Bluetooth link
        /**
         * Packets use byte 0 as a type and byte 1 as payload length. Types used here: 0 connection
         * failed, 1 leaving, 2 track choice, 3 start confirmation, 4 car state, 5 finish time, 6
         * car and name.
         */
        byte[] packetBuffer=new byte[128];               // scratch packet buffer
        boolean isHost;                                  // acting as server?
        /**
         * syncState sets this to now+250 ms after each send, so state packets go out at most four
         * times a second.
         */
        long lastSendTime;                               // time after which the next state packet is sent
        int opponentId;                                  // opponent's car
        /**
         * Set to one second of frames when a state packet arrives; while positive, syncState moves
         * the opponent by its last reported velocity.
         */
        int interpFrames;                                // remaining velocity-extrapolation frames
        Vector4 opponentRotation=new Vector4(),carPosition=new Vector4(),carVelocity=new Vector4(); // opponent rotation, position and velocity
        /**
         * Set to 4 per state packet; the opponent slides by carStepVelocity for that many frames
         * instead of jumping to the reported position.
         */
        int interpSteps;                                 // remaining position-interpolation frames
        Vector4 carStepVelocity=new Vector4();
        /**
         * Allocated in prepareRace(false) and filled by updateSuspension with the opponent's four
         * wheel points.
         */
        Vector4[] wheelSamples;                          // opponent wheel positions
        /**
         * Keeps the last road height found under each opponent wheel, so a wheel that leaves the
         * road holds its previous height.
         */
        float[] wheelHeights=new float[4];               // opponent ground heights under the wheels
        FlagTable wheelContacts=new FlagTable();
        int opponentTime; String opponentName;           // opponent finish time and name
        
        // === assets loaded for this game mode ===
        boolean bluetoothAvailable;
        Image titleImage,titleUpImage,backIcon,borderImages[]=new Image[4],barImages[]=new Image[6],barImagesDim[]=new Image[6],
                titleUpImage2,titleLogoImage,propImages[],continueIcon,newIcon,helpIcon,optionsIcon,globeIcon,
                lastEndCap,downImage,titleDownImage,titleTextImage;
        int titleHeight;
        Image[] cupImages=new Image[5],leftArrows=new Image[2],rightArrows=new Image[2]; int arrowW,arrowHeight;
        
        // === 3D viewport geometry ===
        int viewX, viewY, viewWidth, viewHeight; Transform projection; // viewport and projection matrix

        // === smoke placement and colours per car ===
        float wheelOffsetX[]={0.7f, 0.8f, 0.7f, 0.9f}, wheelOffsetY[]={1.2f, 1.7f, 1.4f, 0.9f},
                wheelOffsetZ[]={2.8f, 2.5f, 2.8f, 2.9f};
        int redLevel[]={255, 255, 255, 255}, greenLevel[]={200, 200, 255, 255},
                blueLevel[]={0, 0, 255, 255};
        /**
         * Rises by 255*time per frame while braking and falls by 48*time otherwise, clamped to
         * 0..255; drawCar shows the glow only when it is above 0.
         */
        int glowAlpha; // alpha of the exhaust glow, raised while the brake key is held

        // === geometry buffers for the glow fan ===
        VertexBuffer vertexBuffer; VertexArray vertexPositions,vertexColorArray; TriangleStripArray strip;Appearance appearance; CompositingMode compositing;
        /**
         * Seven 3-component positions, uploaded in setupMesh with a scale of 0.6; vertex 0 is the
         * shared centre of every triangle in triangleIndices.
         */
        short[] vertexCoords={0, 0, 0, (short)(-2), 0, 0, (short)(-1), 1, 0, 1, 1, 0, 2, 0, 0, 1, (short)(-1), 0, (short)(-1), (short)(-1), 0};
        /**
         * Seven RGBA entries; drawCarColored overwrites the first four bytes (the centre vertex)
         * with the car's colour and glowAlpha before each draw.
         */
        byte[] vertexColors={(byte)(255), 100, 100, (byte)(255), (byte)(255), 0, 0, 0, (byte)(255), 0, 0, 0, (byte)(255), 0, 0, 0, (byte)(255), 0, 0, 0, (byte)(255), 0, 0, 0, (byte)(255), 0, 0, 0};
        /**
         * Six triangles (0,k,k+1), the last wrapping from 6 back to 1, drawn as six strips of
         * length 3, which closes a fan around vertex 0.
         */
        int triangleIndices[]={0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5, 0, 5, 6, 0, 6, 1}, stripLengths[]={3, 3, 3, 3, 3, 3};
        
        // track files in play order
        String[] trackFiles={"track12.bin", "track06.bin", "track07.bin", "track09.bin", "track05.bin", "track02.bin",
                "track04.bin", "track01.bin", "track03.bin", "track10.bin", "track08.bin", "track11.bin"};
        
        // === per-frame scratch state ===
        int blockedCount,contactCount,openWheels,turnSide,frontBlocked; // wheel contact results
        
        // transition table used by loadTrackFile() between consecutive wall shapes
        static short[][] neighbourTable={{0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1}, {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1}, {0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1}, {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1}, {5, -1, -1, 5, -1, -1, 6, 5, -1, -1, -1, 5, -1, -1, -1}, {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1}, {5, -1, -1, 5, -1, -1, 6, 5, -1, -1, -1, 5, -1, -1, -1}, {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1}, {0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1}, {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {13, -1, -1, 13, -1, -1, 13, 13, -1, -1, -1, 11, -1, -1, -1}, {13, -1, -1, 13, -1, -1, 13, 13, -1, -1, -1, 11, -1, -1, -1}, {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1}};
        /**
         * Holds the previous frame's result so the speed cap to 0.5 applies only on the first
         * frame the car touches a roadside sprite.
         */
        int touchedCount;                                // result of the last touchesCar() test
        /**
         * Walks the body corners 0,1,3,2 around the rectangle and repeats 0 so edge k runs from
         * corner k to k+1; edgeSigns gets the same closing copy in slot 4.
         */
        int wheelCorners[]={0, 1, 3, 2, 0}; float edgeSigns[]={0, 0, 0, 0, 0};
        
        // body collision scratch (avoids allocation each frame)
        Vector4 segmentStart=new Vector4(), segmentEnd=new Vector4(), cornerDelta=new Vector4(),
                segmentDir=new Vector4(), segmentNormal=new Vector4(),
                hitPoint=new Vector4(), hitOffset=new Vector4(), hitSegment=new Vector4(),
                collisionPush=new Vector4(),velocityDir=new Vector4();
        
        /**
         * Written by hitDistance as side effects of a successful ground hit (row and column of the
         * quad); updateCars reads hitSegmentKind right after each call. lastTick limits vibration
         * to once per 500 ms.
         */
        int hitSegmentIndex,hitSegmentKind; long lastTick=0;
        
        // translucent white 4x4 tile used for panel backgrounds
        static final int panelPixels[]={1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575,
                1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575, 1442840575};
        
        // === menu state and option lists ===
        String menuTitle,menuSubtitle; int menuItemCount;
        /**
         * Five table rows for drawList and insertScore; values are times in tenths, with -1
         * marking an empty or unknown time.
         */
        int menuValues[]=new int[5]; String[] labels=new String[5]; boolean menuDrawn;
        String menuFooter;
        int blinkPhase; boolean listBuilt; String overlayTop,overlayBottom;
        /**
         * Chooses what showFrame draws: 1 splash, 2 menu, 3 race, 4 times table, 5 loading header,
         * 6 overlay, 7 footer, 8 intro; -1 draws nothing.
         */
        int screenState=-1;
        Image offscreenImage; Sprite offscreenSprite;
        /**
         * Asset set currently loaded by setScreen; -1 forces the next setScreen call to reload.
         */
        int currentScreen=-1,transitionArg=0;
        /**
         * These arrays hold the entries of whichever menu is open (tracks, cars, options or plain
         * items), allocated with 32 slots by beginMenu.
         */
        String titleLine,titleSecondLine, trackNames[] ; Image trackIcons[]; boolean trackLocked[]; int[] trackIds;
        boolean hasHint; String selectHint; boolean hasSecondHint; String selectHint2; int trackCount;
        /**
         * menuState 0 draws a vertical list and 1 a horizontal picker; showCarPreview and
         * messageVisible add the car preview or a text page; listMode 1 draws the waving logo
         * behind the menu.
         */
        int menuState,menuVisible,selectedIndex,showCarPreview,messageVisible,listMode; boolean timedRace;
        long timedDeadline; boolean active; boolean hasIcons; boolean menuEnabled=true;
        
        /**
         * inputMode makes selectRow also finish on a link event: 1 server started, 2 device search
         * done, 3 client connect done, 4 track reply. introFlag 0 skips the slide-in;
         * lastInputFlag 0 returns without waiting for the slide-out.
         */
        int inputMode,listY,blinkTick,marginX,selectedTrack,visibleCount,scrollStart,scrollPos,flashTicks,flashKind,introFlag,lastInputFlag;
        boolean needsRedraw;
        int scrollOffset,textLeft,textTop,textRight,textBottom,rowOffset,visibleRows,totalRows; // text-view layout state
        /**
         * rowTexts, rowWidths and rowBreaks are filled by nextLineBreak; firstRow is the scroll
         * position shown by drawHighlight; highlightRows draws alternating black and grey rows.
         */
        String[] rowTexts; int[] rowWidths,rowBreaks; int firstRow; boolean highlightRows; int lastMenuIndex,scrollTicks;
        int[] colourTable={16711680, 16730368, 16758272, 16776960, 11992832, 4849408, 2406058, 18943, 9568426, 14361770};
        int pendingValue; String footerText;
        /**
         * Intro state: titleX and titleSpeed drive each image's slide, titleOffsets its vertical
         * place, titleCurtain the height of the black bars.
         */
        Image gradientImage; Image[] titleImages,titleImagesAlt; int[] titleSpeed,titleX,titleOffsets; int titleCurtain; boolean titleDone;
        /**
         * drawLoading uses loadingStep as the jitter amount in mode 0 and as the number of
         * characters typed in mode 1.
         */
        Image loadingImage; String loadingText="Presents..."; int loadingStep,loadingMode;
        
        /**
         * Runs once per screen setup: the base class initialises first, then the game thread
         * starts, and the Bluetooth API check decides whether multiplayer and its help pages are
         * offered.
         */
        void initScreen(){
            if(gameThread==null){
                super.initScreen();
                gameThread=new Thread(this); gameThread.start();
                // multiplayer is offered only when the Bluetooth API is present
                try{ Class.forName("javax.bluetooth.LocalDevice"); bluetoothAvailable=true; }
                catch (ClassNotFoundException e) {bluetoothAvailable=false;}
            } // end if
        } // end initScreen()
        
        // set 3D viewport bounds and propagate to Graphics3D and TrackSegment
        void setViewport(int x, int y, int w, int h) {
            // Both the renderer and TrackSegment get the same bounds so the billboards
            // TrackSegment projects in 2D line up with the 3D track.
            viewX=x; viewY=y; viewWidth=w; viewHeight=h;
            graphics3D.setViewport(viewX, viewY, viewWidth, viewHeight);
            TrackSegment.setViewport(viewX, viewY, viewWidth, viewHeight);
        } // end setViewport()
        
        // set up perspective projection for 3D scene
        void setupCamera() {
            // Camera and cameraBase are created lazily on the first layout and reused afterwards.
            if(camera==null) { camera=new Camera(); cameraBase=new Transform(); }
            // 60 degree field of view, aspect from the current viewport, near plane 1 and far
            // plane 128; a copy of the projection matrix is kept for TrackSegment.drawMarkers,
            // which projects billboards itself.
            camera.setPerspective(60, (float)viewWidth/viewHeight, 1, 128); projection=new Transform();
            // The camera node gets no transform (null) because every draw supplies a full
            // model-view transform built from cameraBase.
            camera.getProjection(projection); graphics3D.setCamera(camera, null);
        } // end setupCamera()
        
        // move the camera rig behind the player car at the given distance
        void stepCamera(float dt) {
            // Eases the camera heading a sixth of the way toward the car's heading each call, e.g.
            // car at 90 and camera at 60 gives 65.
            cameraRig.angle+=(playerCar.rotation.components[1]-cameraRig.angle)/6;
            cameraRig.offset.components[0]=playerCar.position.components[0];
            cameraRig.offset.components[2]=playerCar.position.components[2];
            float ydiff=playerCar.position.components[1]+3.5f-cameraRig.offset.components[1]; // camera height follows car body with slight lag
            // Closes 1/1.6 of the height gap each call toward 3.5 units above the car body, e.g. a
            // gap of 1.6 moves it by 1.
            cameraRig.offset.components[1]+=ydiff/1.6f;
            // Places the camera dt units behind the car along the camera heading; at heading 0 the
            // car drives toward -z, so adding cos*dt to z puts the camera behind it.
            cameraRig.offset.components[0]-=Math.sin(cameraRig.angle*Math.PI/180)*dt;
            cameraRig.offset.components[2]+=Math.cos(cameraRig.angle*Math.PI/180)*dt;
        } // end stepCamera()
        
        // car picker preview: spinning car with reflection and property gauges
        void drawCarPreview(Graphics g) {
            // Only car ids 0..3 have models, and the preview stops once the menu has slid out past
            // its title area.
            if(selectedTrack>3||scrollPos>titleHeight-4) return;
            for (int j = 0; j < 2; j++) { // first pass draws the mirrored reflection
                // Each pass binds the target separately; the first pass clears only depth because
                // the Background has colour clearing disabled, leaving the 2D menu underneath.
                graphics3D.bindTarget(g, true, 0);
                if(j == 0) graphics3D.clear(background);
                tempTransform.setIdentity();
                tempTransform.postTranslate(0, 0, -(8+scrollPos));
                tempTransform.postRotate(35, 1, 0, 0);
                tempTransform.postTranslate(1, -1.5f, 0);
                tempTransform.postRotate(cameraRig.angle, 0, 1, 0); // spin car
                // The first pass flips the car upside down and left-right to form the reflection
                // under it; the second pass draws the upright car over it.
                if(j == 0) tempTransform.postScale(-1, -1, 1);
                carModels[selectedTrack].render(graphics3D, tempTransform); // render car
                // The four wheels are placed by cumulative offsets from the body origin:
                // (1.05,-0.1,1.5), then -2.1 in x, then -3.1 in z, then +2.1 in x, reaching all
                // four corners.
                tempTransform.postTranslate(1.05f, -0.1f, 1.5f);
                wheelModel.render(graphics3D, tempTransform);
                tempTransform.postTranslate(-2.1f, 0, 0);
                wheelModel.render(graphics3D, tempTransform);
                tempTransform.postTranslate(0, 0, -3.1f);
                wheelModel.render(graphics3D, tempTransform);
                tempTransform.postTranslate(2.1f, 0, 0);
                wheelModel.render(graphics3D, tempTransform);
                graphics3D.releaseTarget();
            } // end for
            // h is the space between header and footer; the three gauges share it with equal gaps
            // d, and the card slides left 3 px per step of scrollPos.
            int h = super.screenHeight-titleUpImage.getHeight()-titleDownImage.getHeight();
            int w = propImages[3].getWidth()+propImages[1].getWidth();
            int d = (h-3*propImages[1].getHeight())/4; int x = -scrollPos*3;
            g.setColor(0); g.fillRect(x, titleUpImage.getHeight(), w+6, h);
            // edge of the gauge card
            g.setColor(0xFF626262); g.fillRect(x+w+5-1, titleUpImage.getHeight(), 1, h);
            int y = titleUpImage.getHeight()+d;
            // render property gauges
            for (int i = 0; i < 3; i++) {
                int level;
                switch(i) {
                case 1: level = levelMid[selectedTrack]; break;
                case 2: level = levelHigh[selectedTrack]; break;
                default: level = levelBase[selectedTrack]; break;
                }
                g.drawImage(propImages[i], x+3, y, 0);
                // Clips away the top of the filled gauge so only level/99 of it shows, e.g. level
                // 80 on a 30 px image starts the clip 30*19/99 = 5 px down, leaving 25 px visible.
                g.setClip(0, y+propImages[3].getHeight()*(99-level)/99,
                super.screenWidth, super.screenHeight); // clip to level
                g.drawImage(propImages[3], x+3+propImages[1].getWidth(), y, 0);
                y+=propImages[1].getHeight()+d;
            }
            // Restores the full clip before drawing anything else.
            g.setClip(0, 0, super.screenWidth, super.screenHeight);
            // locked car banner
            if(trackLocked[selectedTrack]) {
                // Centres the lock image in the space to the right of the gauge card and the
                // locked text over the card.
                y = titleUpImage.getHeight()+h/2;
                g.drawImage(cupImages[4], w+6+(super.screenWidth-(w+6)-
                cupImages[4].getHeight())/2, y-cupImages[4].getHeight(), 0);
                x = (w+6)/2; y = titleUpImage.getHeight()+h/2+2;
                drawText(g, x, y, textStrings.carLockedMessage, -86, 5);
            } // end if
        } // end drawCarPreview()
        
        // build the glow fan mesh
        void setupMesh() {
            // Seven vertices of 3 shorts each; positions are scaled by 0.6 with no bias.
            vertexBuffer=new VertexBuffer(); vertexPositions=new VertexArray(7, 3, 2);
            vertexPositions.set(0, 7, vertexCoords); vertexBuffer.setPositions(vertexPositions, 0.6f, null);           
            // Colours are 4 bytes per vertex, so alpha per vertex is available to the blend.
            vertexColorArray=new VertexArray(7, 4, 1); vertexColorArray.set(0, 7, vertexColors);
            vertexBuffer.setColors(vertexColorArray);
            appearance=new Appearance(); compositing=new CompositingMode();
            // Additive alpha blending makes the glow brighten what is behind it rather than cover
            // it.
            compositing.setBlending(CompositingMode.ALPHA_ADD); appearance.setCompositingMode(compositing);
            // The index and length arrays are copied into the strip array here, so later changes
            // to them have no effect.
            strip=new TriangleStripArray(triangleIndices, stripLengths);
        } // end setupMesh()
        
        // render the glow fan in the car's colour
        void drawCarColored(Graphics3D g, Transform t, int type) {
            // Colours are chosen per car from the redLevel/greenLevel/blueLevel tables; the alpha
            // comes from glowAlpha.
            vertexColors[0]=(byte)redLevel[type]; vertexColors[1]=(byte)greenLevel[type]; vertexColors[2]=(byte)blueLevel[type];
            // The colour array must be uploaded again with set() after each change, since M3G
            // keeps its own copy of the values.
            vertexColors[3]=(byte)glowAlpha; vertexColorArray.set(0, 7, vertexColors); g.render(vertexBuffer, strip, appearance, t);
        } // end drawCarColored()
        
        // render one car: four wheels, body, and optional glow behind it
        void drawCar(Vector4 position, Vector4 angle, int type, boolean smoke) {
            // Maps the stored orientation to rotation angles: pitch from -angle[0], heading from
            // 180-angle[1] to match the model's facing, roll from angle[2].
            float y=-angle.components[0], x=-angle.components[1]+180, z=angle.components[2];
            // avoid exact zero rotation angles
            if(y<0.001f&&y>-0.001f) y=0.001f; if(x<0.001f&&x>-0.001f) x=0.001f;
            if(z<0.001f&&z>-0.001f) z=0.001f;
            // Each wheel rebuilds the whole transform from cameraBase because the previous wheel's
            // offset is baked into tempTransform; exceptions from the transform calls are
            // swallowed and the wheel is drawn with whatever the transform holds.
            try{ tempTransform.set(cameraBase); tempTransform.postTranslate(position.components[0],
            position.components[1], position.components[2]); tempTransform.postRotate(x, 0, 1, 0);
            tempTransform.postRotate(z, 0, 0, 1); tempTransform.postRotate(y, 1, 0, 0);
            // Front wheels (z = +1.5) also turn by four times the steering value; the rear pair at
            // z = -1.6 does not.
            tempTransform.postTranslate(1.05f, -0.1f, 1.5f); tempTransform.postRotate(-playerCar.steering*4, 0, 1, 0);
            } catch(Exception ie) {}
            wheelModel.render(graphics3D, tempTransform);
            try { tempTransform.set(cameraBase); tempTransform.postTranslate(position.components[0],
            position.components[1], position.components[2]); tempTransform.postRotate(x, 0, 1, 0);
            tempTransform.postRotate(z, 0, 0, 1); tempTransform.postRotate(y, 1, 0, 0);
            tempTransform.postTranslate(-1.05f, -0.1f, 1.5f); tempTransform.postRotate(-playerCar.steering*4, 0, 1, 0);
            } catch(Exception ie) {}
            wheelModel.render(graphics3D, tempTransform); 
            try { tempTransform.set(cameraBase); tempTransform.postTranslate(position.components[0],
            position.components[1], position.components[2]); tempTransform.postRotate(x, 0, 1, 0);
            tempTransform.postRotate(z, 0, 0, 1); tempTransform.postRotate(y, 1, 0, 0);
            tempTransform.postTranslate(1.05f, -0.1f, -1.6f);
            }  catch(Exception ie) {}
            wheelModel.render(graphics3D, tempTransform); 
            try { tempTransform.set(cameraBase); tempTransform.postTranslate(position.components[0],
            position.components[1], position.components[2]); tempTransform.postRotate(x, 0, 1, 0);
            tempTransform.postRotate(z, 0, 0, 1); tempTransform.postRotate(y, 1, 0, 0);
            tempTransform.postTranslate(-1.05f, -0.1f, -1.6f);
            }  catch(Exception ie) {}
            wheelModel.render(graphics3D, tempTransform);
            try{ tempTransform.set(cameraBase); tempTransform.postTranslate(position.components[0],
            position.components[1], position.components[2]); tempTransform.postRotate(x, 0, 1, 0);
            // The body rolls by roll minus steering, so it leans into turns, and uses the player's
            // steering even when drawing the opponent.
            tempTransform.postRotate(z-playerCar.steering, 0, 0, 1); tempTransform.postRotate(y, 1, 0, 0);
            } catch(Exception ie) {}
            carModels[type].render(graphics3D, tempTransform);
            // Only the player's car passes smoke=true; the two glows sit behind the body at
            // ±wheelOffsetX, height wheelOffsetY and depth -wheelOffsetZ for that car type.
            if(smoke&&glowAlpha>0) {
                // These offsets are applied on top of the body transform, so the glows follow its
                // pitch, roll and lean.
                try{ tempTransform.postTranslate(0, wheelOffsetY[type], -wheelOffsetZ[type]);
                tempTransform.postTranslate(-wheelOffsetX[type], 0, 0); drawCarColored(graphics3D, tempTransform, type);
                tempTransform.postTranslate(2*wheelOffsetX[type], 0, 0); drawCarColored(graphics3D, tempTransform, type);
                } catch(Exception ie) {}
            }
        } // end drawCar()
        
        // draw background, track segments, cars and race texts
        void drawRace(Graphics g) {
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            // Scrolls the horizon by 5*screenWidth/256 px per degree of heading; +3600 keeps the
            // value positive before %, and subtracting the width starts the first tile at or left
            // of x = 0, e.g. width 240, heading 90, image 200 wide gives -22.
            int x = (int)(-(cameraRig.angle*5*super.screenWidth/256) +3600)%
            backgroundImage.getWidth()-backgroundImage.getWidth();
            int y = super.screenHeight/2-110; // horizon offset
            for(; x<super.screenWidth; x+=backgroundImage.getWidth()) g.drawImage(backgroundImage, x, y, 0);
            
            // Sky fills only when the horizon strip starts below the top edge.
            if(y>0) { g.setColor(skyColor); g.fillRect(0, 0, super.screenWidth, y); }
            // y becomes the bottom of the strip; ground colour fills from there to the bottom of
            // the viewport if any gap remains.
            y+=backgroundImage.getHeight();
            if(y<viewY+viewHeight) {
                g.setColor(groundColor); g.fillRect(0, y, super.screenWidth,
                viewY+viewHeight-y);
            }
            // Bound without a depth buffer, so segments must be drawn far to near for nearer ones
            // to cover farther ones.
            graphics3D.bindTarget(g, false, 0); cameraBase.setIdentity();
            cameraBase.postRotate(cameraRig.angle, 0, 1, 0); // apply camera matrix for rendering
            cameraBase.postTranslate(-cameraRig.offset.components[0],
            -cameraRig.offset.components[1], -cameraRig.offset.components[2]);
            // Draws five segments, from three ahead down to one behind the camera's segment, in
            // that far-to-near order.
            for(int i=3; i>=-1; i--) {
                // The direction of "ahead" in track indices depends on which way the camera faces.
                if(reversed) x=cameraRig.lap+i; else x=cameraRig.lap-i;
                if(x<0) continue;
                // Segment x is always held in slot x%16, as filled by prepareSegments.
                y=x%16; segmentCache[y].render(graphics3D, cameraBase); // draw track segment
                if(segmentCache[y].leftSpriteIndex==-1&&segmentCache[y].rightSpriteIndex==-1) continue;
                // Billboards are drawn with 2D Graphics, which needs the 3D target released and
                // then bound again; segments without sprites skip that cost.
                graphics3D.releaseTarget(); segmentCache[y].drawMarkers(g, projection, cameraBase); // draw billboard overlays
                graphics3D.bindTarget(g, false, 0);
            } // end for
            
            // draw opponent car in multiplayer
            if(raceState.mode==2) drawCar(carPosition, opponentRotation, opponentId, false);
            // The player's car is drawn last so it covers the track and the opponent.
            drawCar(playerCar.position, playerCar.rotation, raceState.car, true); // draw car
            graphics3D.releaseTarget(); g.setClip(0, 0, super.screenWidth, super.screenHeight);
            g.setFont(super.mediumFont);
            // The countdown or warning text sits a third of the way down the screen.
            if(centerMessage!=null) drawText(g, 0, super.screenHeight/3, centerMessage, -86, 5);
            if(showTimer) { // draw timer and time difference from last best time
                drawText(g, viewX+2, viewY+2, formatTime(raceState.time),
                timerColor, 8);
                // The delta line under the timer counts down one frame per draw and vanishes at 0.
                if(timeDeltaTimer>0) {
                    drawText(g, viewX+2, viewY+2+super.mediumFontHeight, timeDeltaText,
                    timeDeltaColor, 8);
                    timeDeltaTimer--;
                } // end if
            } // end if
        } // end drawRace()
        
        // load a texture; the shadow variant tiles the image and overlays shadow masks
        Texture2D loadTexture(String filename, boolean alpha, boolean flip, boolean shadow) {
            // dim is the 32 px tile size during the shadow build and is reused afterwards to hold
            // the Image2D format.
            int dim=32; Image image,secondImage=null;
            if(shadow) {
                // The shadow variant copies the source into a 256x128 image, four times stacked 32
                // px apart, before masks are drawn on it.
                secondImage=GameScreen.loadImage(filename); image=GameScreen.createImage(dim*8, dim*4);
                Graphics g=image.getGraphics();
                g.drawImage(secondImage, 0, 0, 0); g.drawImage(secondImage, 0, dim, 0);
                g.drawImage(secondImage, 0, dim*2, 0); g.drawImage(secondImage, 0, dim*3, 0);
                // The source reference is dropped and collected at once, as are the masks below,
                // to keep peak memory low while the large texture exists.
                secondImage=null; System.gc();
                // Four 32x32 pixel buffers, one per shadow mask file.
                int[][] pixelData=new int[4][dim*dim];
                for(int j=0; j<4; j++) { 
                    // Each mask file is read into its buffer as ARGB pixels.
                    GameScreen.loadImage("/shadow"+j+".png").getRGB(pixelData[j], 0, dim, 0, 0, dim, dim);
                    System.gc();
                    // turn the blue channel into the alpha of a black shadow
                    for(int i=0; i<pixelData[j].length; i++) {
                        // The mask's blue channel times 1.5, capped at 254, becomes the alpha of a
                        // black pixel, e.g. blue 100 gives alpha 150 and blue 200 gives 254.
                        int t=(pixelData[j][i]&255)*3/2; if(t>254) t=254;
                        pixelData[j][i]=t<<24;
                    } // end for
                } // end for
                // draw randomly chosen shadows on every tile except column 3
                for(int i=0; i<8; i++) { if(i==3) continue;
                    for(int j=0; j<4; j++) {
                        // Each 32 px tile gets one of the four masks chosen from a random value
                        // offset by column and row; column 3 (x 96..127) is left unshadowed.
                        g.drawRGB(pixelData[(randomPositive()+i+j)%4], 0, dim, i*32, j*32, dim, dim, true);
                    }
                } // end for
                pixelData=null; System.gc();
            } else image=GameScreen.loadImage(filename);
            System.gc();
            // Opaque textures use RGB and the others RGBA, which decides whether the image's alpha
            // reaches M3G.
            if(alpha) dim=Image2D.RGBA; else dim=Image2D.RGB;
            Image2D image2d=new Image2D(dim, image); Texture2D texture=new Texture2D(image2d);
            image=null; System.gc(); 
            // MODULATE mixes the texture with the lit surface colour; REPLACE shows the texture
            // alone.
            if(flip) texture.setBlending(Texture2D.FUNC_MODULATE); else texture.setBlending(Texture2D.FUNC_REPLACE);
            return texture;
        } // end loadTexture()
        
        // load scenery colours, textures and billboards
        void loadSkin(int index, boolean flip) {
            String s;
            switch(index) {
                // The scenery index comes from the track file's first field; the default branch
                // covers 0 and any other value, including the -1 returned when reading fails.
                case 1: s="/winter"; skyColor=-12821864; groundColor=-2828839;
                timerColor=-86; break;
                case 2: s="/summer"; skyColor=-10058565; groundColor=-10198189;
                timerColor=-86; break;
                case 3: s="/night"; skyColor=-9078942; groundColor=-16514546;
                timerColor=-86; break;
                default: s="/desert"; skyColor=-9667900; groundColor=-4940137;
                timerColor=-7770560; break;
            }

            // Horizon image, ground tiles and billboards 1-3 come from the scenery folder;
            // billboards 4-7 are the same for every scenery.
            backgroundImage=GameScreen.loadImage(s+"/background.png");
            // The last argument of loadTexture is true here, so the ground texture gets the baked
            // shadow tiles.
            squaresTexture=loadTexture(s+"/squares.png", false, flip, true); billboards=new Sprite2[7];
            billboards[0]=new Sprite2(s+"/billboard1.png", s+"/billboard1.off");
            billboards[1]=new Sprite2(s+"/billboard2.png", s+"/billboard2.off");
            billboards[2]=new Sprite2(s+"/billboard3.png", s+"/billboard3.off");
            billboards[3]=new Sprite2("/billboard4.png", "/billboard4.off");
            billboards[4]=new Sprite2("/billboard5.png", "/billboard5.off");
            billboards[5]=new Sprite2("/billboard6.png", "/billboard6.off");
            billboards[6]=new Sprite2("/billboard7.png", "/billboard7.off");
        
        } // end loadSkin()
        
        // load car meshes and textures
        void loadCarModels() {
            // Files /cars/1 to /cars/4 map to car ids 0 to 3.
            carModels=new Mesh[4]; carTextures=new Texture2D[4];
            for(int i=0; i<4; i++) {
                carTextures[i]=loadTexture("/cars/"+(i+1)+".png", false, false, false);
                carModels[i]=new Mesh();
                carModels[i].loadMesh("/cars/"+(i+1)+".syn");
                carModels[i].setTexture(carTextures[i]);
            }
            // tempTransform is created here and is needed by every later car or preview draw.
            tempTransform=new Transform(); wheelModel=new Mesh();
            wheelModel.loadMesh("/cars/wheel.syn");
            wheelTexture=loadTexture("/cars/wheel.png", false, false, false);
            wheelModel.setTexture(wheelTexture);
        } // end loadCarModels()
        
        // toggle depth test on all car meshes
        void setDrawMode(boolean overlay) {
            // In the race the 3D target has no depth buffer, so setScreen(3) passes true to switch
            // depth testing off; menus pass false for the depth-tested preview.
            for(int i=0; i<4; i++) { carModels[i].setDepthTest(!overlay);
            } wheelModel.setDepthTest(!overlay);
        } // end setDrawMode()
        
        // set viewport bounds for 3D scene
        void prepareLayout(boolean driving) {
            // Graphics3D is a singleton, so this call returns the same renderer each time.
            graphics3D=Graphics3D.getInstance();
            if(driving) {
                // Driving keeps marginTop above and bottomMargin below the 3D view; menus use the
                // whole screen.
                setViewport(0, marginTop, super.screenWidth, super.screenHeight-bottomMargin-marginTop);
            } else setViewport(0, 0, super.screenWidth, super.screenHeight);
            setupCamera();
            if(background==null) {
                // Colour clearing is off so a clear resets depth without wiping the 2D drawing
                // beneath the 3D content.
                background=new Background(); background.setColorClearEnable(false);
            } // end if 
        } // end prepareLayout()
        
        // load track geometry and its scenery, re-initialise TrackSegment rendering state
        void loadTrack(int trackIndex) {
            // Segment parameter objects are allocated on first use and reused by every later track
            // load.
            if(trackSegments==null) {
                trackSegments=new SegmentParams[256];
                for(int i=0; i<trackSegments.length; i++) trackSegments[i]=new SegmentParams();
            } 
            // Reading the track returns its scenery index, which picks the skin; the skin must be
            // loaded before TrackSegment.initialize needs its texture and billboards.
            loadSkin(loadTrackFile("/tracks/"+trackFiles[trackIndex], trackIndex), false);
            TrackSegment.initialize(squaresTexture, billboards, false);
            // A fresh, empty cache; prepareSegments fills it once the car or camera position is
            // known.
            segmentCache=new TrackSegment[16];
            for(int i=0; i<segmentCache.length; i++) segmentCache[i]=new TrackSegment();
        } // end loadTrack()
        
        // convert wheel and body-corner local offsets to world-space positions
        void computeWheelPositions(Vector4[] wheelPositions, Vector4[] wheelVelocities, Vector4 bodyPosition, Vector4 bodyAngle) {
            // The transform uses position and heading only, so pitch and roll do not move the
            // contact points.
            tempTransform.setIdentity();
            tempTransform.postTranslate(bodyPosition.components[0],
            bodyPosition.components[1], bodyPosition.components[2]);
            // Rotating by minus the heading matches the movement in updateCarPhysics: a point at
            // local z = -4 lands 4 units along the direction of travel, so wheels 2 and 3 are the
            // front pair.
            tempTransform.postRotate(-bodyAngle.components[1], 0, 1, 0);
            if(wheelPositions!=null) {
                // Wheel contact points sit at (±2, 0, ±4) in car space.
                wheelPositions[0].components[0]=2;
                wheelPositions[0].components[1]=0;
                wheelPositions[0].components[2]=4;
                wheelPositions[1].components[0]=-2;
                wheelPositions[1].components[1]=0;
                wheelPositions[1].components[2]=4;
                wheelPositions[2].components[0]=2;
                wheelPositions[2].components[1]=0;
                wheelPositions[2].components[2]=-4;
                wheelPositions[3].components[0]=-2;
                wheelPositions[3].components[1]=0;
                wheelPositions[3].components[2]=-4;
                // Transform.transform on a float array treats it as packed 4-component vectors and
                // writes the results back in place.
                tempTransform.transform(wheelPositions[0].components);
                tempTransform.transform(wheelPositions[1].components);
                tempTransform.transform(wheelPositions[2].components);
                tempTransform.transform(wheelPositions[3].components);
            } // end if
            if(wheelVelocities!=null) {
                // The second array receives the body outline corners at (±6, 0, ±8), which
                // collideCar tests against walls and updateCarPhysics scans for segment contact.
                wheelVelocities[0].components[0]=6;
                wheelVelocities[0].components[1]=0;
                wheelVelocities[0].components[2]=8;
                wheelVelocities[1].components[0]=-6;
                wheelVelocities[1].components[1]=0;
                wheelVelocities[1].components[2]=8;
                wheelVelocities[2].components[0]=6;
                wheelVelocities[2].components[1]=0;
                wheelVelocities[2].components[2]=-8;
                wheelVelocities[3].components[0]=-6;
                wheelVelocities[3].components[1]=0;
                wheelVelocities[3].components[2]=-8;
                tempTransform.transform(wheelVelocities[0].components);
                tempTransform.transform(wheelVelocities[1].components);
                tempTransform.transform(wheelVelocities[2].components);
                tempTransform.transform(wheelVelocities[3].components);
            } // end if
        } // end computeWheelPositions()
        
        // place the opponent car on the ground and tilt it to the road
        void updateSuspension() {
            // Only the opponent's wheel points are computed; its position and heading come from
            // the network.
            computeWheelPositions(wheelSamples, null, carPosition, opponentRotation);
            for(int i=0; i<4; i++) {
                scanContacts(wheelContacts, wheelSamples[i]);
                float dist=hitDistance(wheelContacts, wheelSamples[i]);
                // -999999 is the no-road value from hitDistance; in that case the last known
                // height is kept.
                if(dist!=-999999) wheelHeights[i]=dist;
            } // end for
            // Rolls toward six times the height difference across one axle, moving half the way
            // each frame and clamped to ±45 degrees, e.g. a difference of 1 from 0 gives 3 then
            // 4.5.
            opponentRotation.components[2]+=((wheelHeights[3]-wheelHeights[2])*6-opponentRotation.components[2])/2;
            if(opponentRotation.components[2]> 45) opponentRotation.components[2]=45;
            if(opponentRotation.components[2]< -45) opponentRotation.components[2]=-45;
            // Pitch targets four times the front pair's height minus the rear pair's, with the
            // same half-step easing and ±45 clamp.
            opponentRotation.components[0]+=((wheelHeights[2]+wheelHeights[3]-
                wheelHeights[0]-wheelHeights[1])*4-opponentRotation.components[0])/2;
            if(opponentRotation.components[0]> 45) opponentRotation.components[0]=45;
            if(opponentRotation.components[0]< -45) opponentRotation.components[0]=-45;
            // Body height is the mean of the four wheel heights.
            carPosition.components[1]=(wheelHeights[0]+wheelHeights[1]+wheelHeights[2]+wheelHeights[3])/4; // body height
        } // end updateSuspension()
        
        // per-wheel spring and gravity integration for the player car
        void updateCars(float time) {
            // Per wheel, wheelSpin holds the wheel's height, wheelSteer its vertical speed, and
            // wheelLoad the road height found in the previous frame.
            float ground, oldWheel, newWheel, rise;
            // Gravity per frame scales with the square of the frame step, e.g. time 0.5 gives
            // 0.0875.
            float step=0.35f*(time*time);
            // These counters are rebuilt from scratch each frame: openWheels counts down from 4 as
            // wheels touch the road.
            blockedCount=0; contactCount=0; openWheels=4; turnSide=0; frontBlocked=0;
            for(int i=0; i<4; i++) {
                // newWheel is where the wheel would be after applying its vertical speed.
                oldWheel=playerCar.wheelSpin[i]; newWheel=playerCar.wheelSpin[i]+playerCar.wheelSteer[i];
                scanContacts(sideContacts, playerCar.wheelPositions[i]);
                ground=hitDistance(sideContacts, playerCar.wheelPositions[i]); // find ground contact
                // Wheels with no road below them count toward blockedCount; updateCarPhysics
                // resets the car when more than one is off.
                if(ground==-999999) blockedCount++;
                else {
                    if(oldWheel<ground) { // wheel was below ground
                        // A wheel already under the road gets at least the road's rise since last
                        // frame as upward speed, so climbing slopes lifts it.
                        rise=ground-playerCar.wheelLoad[i]; if(playerCar.wheelSteer[i]<rise) playerCar.wheelSteer[i]=rise;
                    } // end if
                    if(newWheel<ground) { // wheel would sink below ground
                        // A wheel that would sink is held on the road surface and its upward speed
                        // is raised to the rise, so it cannot keep falling.
                        playerCar.wheelSpin[i]=ground;
                        rise=ground-playerCar.wheelLoad[i];
                        if(playerCar.wheelSteer[i]<=rise) playerCar.wheelSteer[i]=rise;
                    } else {
                        playerCar.wheelSpin[i]=newWheel;
                    } // end if
                    // Remembers this frame's road height for the rise computed next frame.
                    playerCar.wheelLoad[i]=ground;
                    // hitSegmentKind is the column of the road quad hit; columns 0, 1, 5 and 6
                    // count as side strips, 2 to 4 as the road itself.
                    if(hitSegmentKind>4||hitSegmentKind<2) { // wheel is on a side strip
                        contactCount++;
                        // Wheels 2 and 3 are the front pair, as set up in computeWheelPositions.
                        if(i>=2) frontBlocked++;
                        // Columns below 3 are on one side (-1) and columns above 4 on the other
                        // (+1).
                        if(hitSegmentKind<3) turnSide=-1; else turnSide=1;
                    } // end if
                    // A wheel counts as on the ground when it was or would be at or below the
                    // road.
                    if(oldWheel<=ground||newWheel<=ground) openWheels--; // wheel touches ground
                } 
                // Gravity applies to every wheel each frame, including wheels off the road.
                playerCar.wheelSteer[i]-=step;
            } // end for
            // Body roll and pitch follow the wheel heights using the same rule as
            // updateSuspension.
            playerCar.rotation.components[2]+=((playerCar.wheelSpin[3]-
                playerCar.wheelSpin[2])*6-playerCar.rotation.components[2])/2;
            if(playerCar.rotation.components[2]> 45) playerCar.rotation.components[2]=45;
            if(playerCar.rotation.components[2]< -45) playerCar.rotation.components[2]=-45;
            playerCar.rotation.components[0]+=((playerCar.wheelSpin[2]+playerCar.wheelSpin[3]-
                playerCar.wheelSpin[0]-playerCar.wheelSpin[1])*4-
                playerCar.rotation.components[0])/2;
            if(playerCar.rotation.components[0]> 45) playerCar.rotation.components[0]=45;
            if(playerCar.rotation.components[0]< -45) playerCar.rotation.components[0]=-45;
            // Body height is the mean of the four wheel heights.
            playerCar.position.components[1]=(playerCar.wheelSpin[0]+playerCar.wheelSpin[1]+playerCar.wheelSpin[2]+playerCar.wheelSpin[3])/4;
        } // end updateCars()
        
        // set flags for the cached segments whose bounds contain pos
        void scanContacts(FlagTable flags, Vector4 pos) {
            // Overwrites every flag, so the table reflects only this one point.
            for(int i=0; i<16; i++) {
                flags.flags[i]=segmentCache[i].bounds.contains(pos);
            } // end for
        } // end scanContacts()
        
        // add flags for the cached segments whose bounds contain pos
        void scanContactsAny(FlagTable flags, Vector4 pos) {
            // Only ever sets flags, so calling it after scanContacts builds the union over several
            // points.
            for(int i=0; i<16; i++) {
                if(segmentCache[i].bounds.contains(pos)) flags.flags[i]=true;
            } // end for
        } // end scanContactsAny()
        
        // lowest track index among flagged segments, -1 if none
        int firstContact(FlagTable flags) {
            // Returns a track index, not a slot; 999 works as a sentinel because track indices
            // stay below the 256 allocated segments.
            int minIndex=999;
            for(int i=0; i<16; i++) {
                if(flags.flags[i]&&segmentCache[i].cachedIndex<minIndex) minIndex=segmentCache[i].cachedIndex;
            } // end for
            if(minIndex==999) return -1;
            return minIndex;
        } // end firstContact()
        
        // rebuild the cached segments around startIndex
        void prepareSegments(int startIndex) {
            // Builds the 15 segments from startIndex-7 to startIndex+7; with 16 slots each one
            // gets its own slot x%16.
            for(int i=-7; i<=7; i++) { int x=startIndex+i;
                // Indices outside the track are skipped, so near either end the window is shorter.
                if(x<0||x>=segmentCount) continue;
                int j=x%16; SegmentParams p=null, n=null;
                // Neighbours are passed so the built segment can join its previous and next
                // segments; they are null at the track's ends.
                if(x>0) p=trackSegments[x-1]; if(x<segmentCount-1) n=trackSegments[x+1];

                segmentCache[j].buildSegment(x, trackSegments[x], p, n);
            } // end for
        } // end prepareSegments()
        
        // resolve the wall shape to use after the previous one
        short nextTile(short tile, short lastTile) {
            // The first wall or an unchanged wall passes through as is.
            if(lastTile==-1) return tile; if(lastTile==tile) return tile;
            // Otherwise the table gives an in-between shape, e.g. from 0 toward 3 gives 1, and
            // from 1 toward 3 gives 3, so a change settles over two segments.
            return neighbourTable[lastTile][tile];
        } // end nextTile()
        
        // parse a track binary file, populate trackSegments[] and segmentCount; returns the scenery type
        int loadTrackFile(String filename, int index) {
            // The file is little-endian 16-bit values: scenery index, record count, then per
            // record ten values read in the order below.
            short repeats,angle,curve,leftWall,rightWall,kind,leftSprite,rightSprite,leftDepth,rightDepth;
            float curveStep,angleStep,heightStep=0,height=0,y=0;
            int j,k; short lastLeftWall=-1,lastRightWall=-1;
            Transform t=new Transform();
            Vector4 pos=new Vector4(0, 0, 0),vector=new Vector4(0, 0, TrackSegment.subSteps*4/2);
            try {
                // Resources are read from the jar; an IOException makes the method return -1,
                // which loadSkin treats as its default scenery.
                InputStream in=getClass().getResourceAsStream(filename);
                // Low byte first: each value is read() + read()*256, then cast to short so values
                // above 32767 become negative.
                short mapType=(short)(in.read()+in.read()*256);
                short segments=(short)(in.read()+in.read()*256);
                segmentCount=0;
                for(int i=0; i<segments; i++) {
                    repeats=(short)(in.read()+in.read()*256); angle=(short)(in.read()+in.read()*256);
                    curve=(short)(in.read()+in.read()*256); leftWall=(short)(in.read()+in.read()*256);
                    rightWall=(short)(in.read()+in.read()*256); kind=(short)(in.read()+in.read()*256);
                    leftSprite=(short)(in.read()+in.read()*256);
                    leftDepth=(short)(in.read()+in.read()*256);
                    rightSprite=(short)(in.read()+in.read()*256);
                    rightDepth=(short)(in.read()+in.read()*256);
                    // Each substep adds curveStep to the slope y, scaled so 16384 equals 1.3.
                    curveStep=(float)(curve/16384.0*1.3);
                    // Heading change per substep in degrees, with 2048 units to 180, e.g. 64 gives
                    // -5.625.
                    angleStep=-(float)(angle*180.0/2048.0);
                    // A record is expanded into repeats consecutive segments with the same
                    // parameters.
                    for(j=0; j<repeats; j++) {
                        // Wall shapes pass through nextTile so shape changes go through the
                        // transition table.
                        lastLeftWall=nextTile(leftWall, lastLeftWall);
                        lastRightWall=nextTile(rightWall, lastRightWall);
                        // set basic segment params
                        trackSegments[segmentCount].center=new Vector4(pos);
                        trackSegments[segmentCount].offset=new Vector4(vector);
                        trackSegments[segmentCount].baseHeight=height;
                        trackSegments[segmentCount].slope=y;
                        trackSegments[segmentCount].curvature=curveStep;
                        trackSegments[segmentCount].leftShape=lastLeftWall;
                        trackSegments[segmentCount].rightShape=lastRightWall;
                        trackSegments[segmentCount].leftSpriteIndex=leftSprite;
                        trackSegments[segmentCount].leftDepth=leftDepth;
                        trackSegments[segmentCount].rightSpriteIndex=rightSprite;
                        trackSegments[segmentCount].rightDepth=rightDepth;
                        trackSegments[segmentCount].angle=angleStep;
                        trackSegments[segmentCount].kind=kind;
                        // spacing records the heading accumulated up to this segment (heightStep
                        // collects angleStep); resetCar uses it to face the car along the road.
                        trackSegments[segmentCount].spacing=heightStep;
                        // -1 picks a random sprite, -2 means none
                        if(trackSegments[segmentCount].leftSpriteIndex==-1)
                            trackSegments[segmentCount].leftSpriteIndex=
                                (short)(randomPositive()%3);
                        if(trackSegments[segmentCount].rightSpriteIndex==-1)
                            trackSegments[segmentCount].rightSpriteIndex=
                                (short)(randomPositive()%3);
                        // The -2 to -1 step comes after the random step, so "none" is never turned
                        // into a random sprite.
                        if(trackSegments[segmentCount].leftSpriteIndex==-2)
                            trackSegments[segmentCount].leftSpriteIndex=-1;
                        if(trackSegments[segmentCount].rightSpriteIndex==-2)
                            trackSegments[segmentCount].rightSpriteIndex=-1;
                        // A negative depth becomes 1 or 2 at random.
                        if(trackSegments[segmentCount].leftDepth<=-1)
                            trackSegments[segmentCount].leftDepth=
                                (short)(randomPositive()%2+1);
                        if(trackSegments[segmentCount].rightDepth<=-1)
                            trackSegments[segmentCount].rightDepth=
                                (short)(randomPositive()%2+1);
                        // The rotation applied to the step vector after each substep.
                        segmentCount++; t.setIdentity(); t.postRotate(angleStep, 0, 1, 0);
                        // Walks the segment in stepCount rows; each row moves pos by the step
                        // vector with its height set to the current height.
                        for(k=0; k<TrackSegment.stepCount; k++) {
                            pos.components[1]=height;
                            pos.add(pos, vector);
                            // Within a row, subSteps/2 substeps add the slope to the height, the
                            // curve to the slope, and turn the step vector by angleStep.
                            for(int x=0; x<TrackSegment.subSteps/2; x++) {
                                height+=y;
                                y+=curveStep;
                                t.transform(vector.components);
                                heightStep+=angleStep;
                            } // end for
                        } // end for
                    } // end for
                } // end for
                in.close();
                // Track index 4 gets billboard 6 on the right of segment 20.
                if(index==4) { trackSegments[20].rightSpriteIndex=6;
                trackSegments[20].rightDepth=2; }
                // finish line and three intermediate checkpoints
                checkpointIndex[3]=segmentCount-5;
                trackSegments[checkpointIndex[3]].leftSpriteIndex=3;
                trackSegments[checkpointIndex[3]].leftDepth=0;
                trackSegments[checkpointIndex[3]].rightSpriteIndex=3;
                trackSegments[checkpointIndex[3]].rightDepth=0;
                for(int i=0; i<3; i++) {
                    // Checkpoints sit at the quarter points, e.g. 100 segments gives 25, 50 and
                    // 75, with the finish at 95; all use billboard 5 or 3 at depth 0.
                    checkpointIndex[i]=segmentCount*(i+1)/4;
                    trackSegments[checkpointIndex[i]].leftSpriteIndex=5;
                    trackSegments[checkpointIndex[i]].leftDepth=0;
                    trackSegments[checkpointIndex[i]].rightSpriteIndex=5;
                    trackSegments[checkpointIndex[i]].rightDepth=0;
                } // end for
                // The scenery index read from the file header.
                return mapType;
            } catch(IOException ie) { return -1; }
        } // end loadTrackFile()
        
        // test if the car is within 3 units of a roadside sprite
        int touchesCar(FlagTable flags) {
            // Roadside sprites only exist in flagged slots, i.e. segments under the car.
            for(int i=0; i<16; i++) {
                if(!flags.flags[i]) continue;
                // The sprite's position is read from the segment's vertex data, stored as eighths
                // of a world unit; the left sprite's row depends on 3+leftDepth, the right one's
                // on 3-rightDepth.
                if(segmentCache[i].leftSpriteIndex>-1) {
                    int a=TrackSegment.rowVertexCount;
                    float f=segmentCache[i].positionShorts[(a-2)*3+
                        a*3*(3+segmentCache[i].leftDepth)+0]/8.0f;
                    float h=segmentCache[i].positionShorts[(a-2)*3+a*3*
                        (3+segmentCache[i].leftDepth)+2]/8.0f;
                    collisionPush.components[0]=playerCar.position.components[0]-f;
                    collisionPush.components[1]=0;
                    collisionPush.components[2]=playerCar.position.components[2]-h;
                    // Only horizontal distance counts; within 3 units the car touches the sprite.
                    if((float)Math.sqrt(collisionPush.components[0]*collisionPush.components[0]+
                            collisionPush.components[2]*collisionPush.components[2])<3) return 1;
                } // end if
                // Same test for the right-side sprite.
                if(segmentCache[i].rightSpriteIndex>-1) {
                    int a=TrackSegment.rowVertexCount;
                    float f=segmentCache[i].positionShorts[(a-2)*3+
                        a*3*(3-segmentCache[i].rightDepth)+3]/8.0f;
                    float h=segmentCache[i].positionShorts[(a-2)*3+a*3*
                        (3-segmentCache[i].rightDepth)+5]/8.0f;
                    collisionPush.components[0]=playerCar.position.components[0]-f;
                    collisionPush.components[1]=0;
                    collisionPush.components[2]=playerCar.position.components[2]-h;
                    if((float)Math.sqrt(collisionPush.components[0]*collisionPush.components[0]+
                            collisionPush.components[2]*collisionPush.components[2])<3) return 1;
                } // end if
            } // end for
            // collisionPush is only scratch space here; collideCar zeroes it before its own use.
            return 0;
        } // end touchesCar()
        
        // collide the body outline against walls and push the car out, returns 1 on hit
        int collideCar(FlagTable flags) {
            // smallestDist starts at 0, so only negative projections (corners past a wall) can
            // register a hit.
            float f,dist=0,smallestDist=0; int result=0;
            collisionPush.components[0]=0; collisionPush.components[1]=0; collisionPush.components[2]=0;
            for(int i=0; i<16; i++) {
                if(!flags.flags[i]) continue;
                // Each wall piece runs from topPoints[j] to bottomPoints[j] of the segment;
                // pairIndex is how many pieces it has.
                for(int j=0; j<segmentCache[i].pairIndex; j++) {
                    // direction of the wall piece
                    segmentStart.copyFrom(segmentCache[i].topPoints[j]);
                    segmentEnd.copyFrom(segmentCache[i].bottomPoints[j]);
                    // Direction in the ground plane only; height is ignored.
                    segmentDir.subtract(segmentStart, segmentEnd); segmentDir.components[1]=0;
                    // The normal is the direction turned 90 degrees in the ground plane.
                    segmentDir.normalize(); segmentNormal.components[0]=-segmentDir.components[2]; // get perpendicular
                    segmentNormal.components[1]=0; segmentNormal.components[2]=segmentDir.components[0];
                    for(int k=0; k<4; k++) {
                        // side of the wall line each body corner lies on
                        cornerDelta.subtract(segmentStart,
                            playerCar.wheelVelocities[wheelCorners[k]]);
                        cornerDelta.components[1]=0;
                        // A 2D cross product: its sign tells which side of the wall line each body
                        // corner is on.
                        edgeSigns[k]=cornerDelta.components[0]*segmentDir.components[2]-
                            segmentDir.components[0]*cornerDelta.components[2];
                    } // end for
                    // Copying corner 0 into slot 4 lets edge 3 close the outline back to corner 0.
                    edgeSigns[4]=edgeSigns[0];
                    for(int k=0; k<4; k++) { // for each body edge crossing the wall line
                        // Edges whose corners are both strictly on the same side cannot cross the
                        // wall line.
                        if(edgeSigns[k]*edgeSigns[k+1]>0) continue;
                        if(edgeSigns[k]>0) {
                            // Fraction along the edge where the side value reaches zero, measured
                            // from corner k, e.g. values 3 and -1 give 0.75.
                            boolean onLine=false; f=edgeSigns[k]/(edgeSigns[k]-edgeSigns[k+1]);
                            if(f>1) continue;
                            // crossing point on the body edge
                            hitPoint.components[0]=playerCar.wheelVelocities[wheelCorners[k]].components[0]+
                                f*(playerCar.wheelVelocities[wheelCorners[k+1]].components[0]-
                                    playerCar.wheelVelocities[wheelCorners[k]].components[0]);
                            hitPoint.components[2]=playerCar.wheelVelocities[wheelCorners[k]].components[2]+
                                f*(playerCar.wheelVelocities[wheelCorners[k+1]].components[2]-
                                    playerCar.wheelVelocities[wheelCorners[k]].components[2]);
                            // The hit point must lie between the wall ends, tested on the axis the
                            // wall spans most: a normal mostly along z means the wall runs along
                            // x.
                            if(Math.abs(segmentNormal.components[2])>Math.abs(segmentNormal.components[0])) {
                                if(hitPoint.components[0]>=segmentStart.components[0]&&hitPoint.components[0]<=
                                    segmentEnd.components[0]) onLine=true;
                                if(hitPoint.components[0]<=segmentStart.components[0]&&hitPoint.components[0]>=
                                    segmentEnd.components[0]) onLine=true;
                            } else {
                                if(hitPoint.components[2]>=segmentStart.components[2]&&hitPoint.components[2]<=
                                    segmentEnd.components[2]) onLine=true;
                                if(hitPoint.components[2]<=segmentStart.components[2]&&hitPoint.components[2]>=
                                    segmentEnd.components[2]) onLine=true;
                            } // end if
                            if(!onLine) continue;
                            // Offset from the outside corner to the crossing point; its projection
                            // on the normal measures how far the body reaches past the wall.
                            hitOffset.components[0]=hitPoint.components[0]-
                                playerCar.wheelVelocities[wheelCorners[k]].components[0];
                            hitOffset.components[1]=0;
                            hitOffset.components[2]=hitPoint.components[2]-
                                playerCar.wheelVelocities[wheelCorners[k]].components[2];
                            dist=hitOffset.dot(segmentNormal); // keep the deepest penetration
                            // Only the deepest penetration across all walls is kept; the push
                            // moves the body back by that distance along the normal.
                            if(dist<smallestDist) {
                                collisionPush.components[0]=dist*segmentNormal.components[0];
                                collisionPush.components[2]=dist*segmentNormal.components[2];
                                smallestDist=dist; result=1; hitSegment.copyFrom(segmentDir);
                            } // end if
                        } else { // same as above from the other corner
                            boolean onLine=false;

                            // Mirror of the branch above, measured from corner k+1, which is the
                            // outside corner here.
                            f=edgeSigns[k+1]/(edgeSigns[k+1]-edgeSigns[k]);
                            if(f>1) continue;
                            hitPoint.components[0]=playerCar.wheelVelocities[wheelCorners[k+1]].components[0]+
                                f*(playerCar.wheelVelocities[wheelCorners[k]].components[0]-
                                    playerCar.wheelVelocities[wheelCorners[k+1]].components[0]);
                            hitPoint.components[2]=playerCar.wheelVelocities[wheelCorners[k+1]].components[2]+
                                f*(playerCar.wheelVelocities[wheelCorners[k]].components[2]-
                                    playerCar.wheelVelocities[wheelCorners[k+1]].components[2]);
                            if(Math.abs(segmentNormal.components[2])>Math.abs(segmentNormal.components[0])) {
                                if(hitPoint.components[0]>=segmentStart.components[0]&&hitPoint.components[0]<=
                                    segmentEnd.components[0]) onLine=true;
                                if(hitPoint.components[0]<=segmentStart.components[0]&&hitPoint.components[0]>=
                                    segmentEnd.components[0]) onLine=true;
                            } else {
                                if(hitPoint.components[2]>=segmentStart.components[2]&&hitPoint.components[2]<=
                                    segmentEnd.components[2]) onLine=true;
                                if(hitPoint.components[2]<=segmentStart.components[2]&&hitPoint.components[2]>=
                                    segmentEnd.components[2]) onLine=true;
                            } // end if
                            if(!onLine) continue;
                            hitOffset.components[0]=hitPoint.components[0]-
                                playerCar.wheelVelocities[wheelCorners[k+1]].components[0];
                            hitOffset.components[1]=0;
                            hitOffset.components[2]=hitPoint.components[2]-
                                playerCar.wheelVelocities[wheelCorners[k+1]].components[2];
                            dist=hitOffset.dot(segmentNormal);
                            if(dist<smallestDist) {
                                collisionPush.components[0]=dist*segmentNormal.components[0];
                                collisionPush.components[2]=dist*segmentNormal.components[2];
                                smallestDist=dist; result=1; hitSegment.copyFrom(segmentDir);
                            } // end if
                        } // end if
                    } // end for
                } // end for
            } // end for
            // One push per frame, for the deepest hit only.
            if(result>0) {
                // Wheel points move with the body so the ground test in updateCars uses the
                // corrected position; body corners are recomputed next frame.
                playerCar.position.add(playerCar.position, collisionPush); // push body out of the wall
                for(int i=0; i<4; i++) playerCar.wheelPositions[i].add(playerCar.wheelPositions[i],
                    collisionPush);
            } // end if
            return result;
        } // end collideCar()
        
        // height of the triangle's plane at pos (fixed point, 8 units per world unit)
        float edgeHeight(short[] vertices, int index, Vector4 pos, int which) {
            // Works in the same fixed point as the vertex data, eight units per world unit, so the
            // result must be divided by 8.
            float a, b, c, d, e, f;
            // The short cast truncates toward zero and only holds positions within about ±4096
            // world units.
            float x2 = (short)(pos.components[0]*8);
            float y2 = (short)(pos.components[2]*8);
            // Triangle choice matches pointInTriangle: 1 uses vertices 1, 3, 2 and any other value
            // uses 0, 1, 2.
            if(which!=1) { a=vertices[(index+1)*3+0]-vertices[(index+0)*3+0];
            b=vertices[(index+1)*3+1]-vertices[(index+0)*3+1];
            c=vertices[(index+1)*3+2]-vertices[(index+0)*3+2];
            d=vertices[(index+2)*3+0]-vertices[(index+0)*3+0];
            e=vertices[(index+2)*3+1]-vertices[(index+0)*3+1];
            f=vertices[(index+2)*3+2]-vertices[(index+0)*3+2];
            } else { a=vertices[(index+3)*3+0]-vertices[(index+1)*3+0];
            b=vertices[(index+3)*3+1]-vertices[(index+1)*3+1];
            c=vertices[(index+3)*3+2]-vertices[(index+1)*3+2];
            d=vertices[(index+2)*3+0]-vertices[(index+1)*3+0];
            e=vertices[(index+2)*3+1]-vertices[(index+1)*3+1];
            f=vertices[(index+2)*3+2]-vertices[(index+1)*3+2];
            } // end if, cross product of edge vectors gives the plane normal
            // The cross product of the two edges gives the plane normal (x0, y0, z); the plane
            // passes through vertex index+1, which both triangles share, and is solved for height
            // at (x2, y2).
            float x0=b*f-c*e;float y0=c*d-a*f; float z=a*e-b*d;
            // solve Ax+By+Cz=D for y
            return -(x0*x2+z*y2+-(x0*vertices[(index+1)*3]+y0*vertices[(index+1)*3+1]+
                z*vertices[(index+1)*3+2]))/y0;
        } // end edgeHeight()
        
        // test if pos lies inside the quad at index: 0 outside, 1 or 2 for the triangle
        int pointInTriangle(short[] vertices, int index, Vector4 pos) {
            // The quad's corners are vertices 0, 1, 3, 2 of a strip, walked in that order so
            // inside means non-negative on all four edges.
            short x2 = (short)(pos.components[0]*8);
            short y2 = (short)(pos.components[2]*8);
            int a=x2-vertices[(index+0)*3];
            int b=y2-vertices[(index+0)*3+2];
            int c=vertices[(index+1)*3]-vertices[(index+0)*3];
            // Each test is a 2D cross product of an edge and the point offset; a negative value
            // puts the point outside.
            if(a*(vertices[(index+1)*3+2]-vertices[(index+0)*3+2])-b*c<0) return 0;
            a=x2-vertices[(index+1)*3];
            b=y2-vertices[(index+1)*3+2];
            c=vertices[(index+3)*3]-vertices[(index+1)*3];
            if(a*(vertices[(index+3)*3+2]-vertices[(index+1)*3+2])-b*c<0) return 0;
            a=x2-vertices[(index+3)*3];
            b=y2-vertices[(index+3)*3+2];
            c=vertices[(index+2)*3]-vertices[(index+3)*3];
            if(a*(vertices[(index+2)*3+2]-vertices[(index+3)*3+2])-b*c<0) return 0;
            a=x2-vertices[(index+2)*3];
            b=y2-vertices[(index+2)*3+2];
            c=vertices[(index+0)*3]-vertices[(index+2)*3];
            if(a*(vertices[(index+0)*3+2]-vertices[(index+2)*3+2])-b*c<0) return 0;
            // The diagonal from vertex 1 to vertex 2 splits the quad.
            a=x2-vertices[(index+1)*3];
            b=y2-vertices[(index+1)*3+2];
            c=vertices[(index+2)*3]-vertices[(index+1)*3];
            // Negative means the vertex-3 side of the diagonal, handled as triangle (1,3,2).
            if(a*(vertices[(index+2)*3+2]-vertices[(index+1)*3+2])-b*c<0) return 1;
            // Otherwise the point is in triangle (0,1,2).
            return 2;
        } // end pointInTriangle()
        
        // ground height under pos, -999999 if no road there
        float hitDistance(FlagTable flags, Vector4 pos) {
            // The first matching quad wins, searched by slot, column and row; flags should come
            // from scanContacts at the same point.
            int index, hit;
            for(int i=0; i<16; i++) {
                if(!flags.flags[i]) continue;
                // Each segment has seven columns across the road; a column with no side index
                // holds no surface.
                for(int j=0; j<7; j++) {
                    if(segmentCache[i].sideIndices[j]==0) continue;
                    short[] vertices=segmentCache[i].positionShorts;
                    for(int i2=0; i2<TrackSegment.stepCount; i2++) {
                        // Columns are strips of (stepCount+1)*2 vertices and each row moves 2
                        // vertices, e.g. stepCount 4, column 2, row 1 gives 2+2*10 = 22.
                        index=i2*2+j*(TrackSegment.stepCount+1)*2;
                        hit=pointInTriangle(vertices, index, pos);
                        // The hit also records the row and column for updateCars.
                        if(hit!=0) { float x=edgeHeight(vertices, index, pos, hit);
                            hitSegmentIndex=i2; hitSegmentKind=j;
                            return x/8; } // end if
                    } // end for
                } // end for
            } // end for
            // No road under the point; callers compare against this exact value.
            return -999999;
        } // end hitDistance()
        
        // place car at given index, initialise wheel spring states
        void resetCar(int index) {
            // The segment window must be built around the index before hitDistance can find road
            // under the wheels.
            prepareSegments(index); playerCar.position.copyFrom(trackSegments[index].center);
            // Heading is 180 minus the mean accumulated angle of this segment and the next, so
            // index+1 must be a valid segment.
            playerCar.rotation.components[1]=180-(trackSegments[index].spacing+
            trackSegments[index+1].spacing)/2;
            // Wheels and corners are placed for the new pose before heights are sampled.
            computeWheelPositions(playerCar.wheelPositions, playerCar.wheelVelocities, playerCar.position, playerCar.rotation);
            // The car starts from rest.
            playerCar.velocity.components[0]=0; playerCar.velocity.components[1]=0; playerCar.velocity.components[2]=0;
            playerCar.speed=0; float dist;
            for(int i=0; i<4; i++) {
                scanContacts(sideContacts, playerCar.wheelPositions[i]);
                dist=hitDistance(sideContacts, playerCar.wheelPositions[i]);
                // Wheels over road start on the surface, with last road height equal to their
                // height so the first frame sees no rise.
                if(dist!=-999999) { playerCar.wheelSpin[i]=dist; playerCar.wheelLoad[i]=dist; }
                playerCar.wheelSteer[i]=0;
            } // end for
        } // end resetCar()
        
        // full per-frame gameplay update: input, physics, checkpoints, finish detection
        int updateCarPhysics(boolean allowPause) {
            // Returns 0 to keep racing, 1 once the finish delay ends, 2 at the time limit, and -1
            // on pause, abort or a lost link.
            int keys=getKeyMask();
            int steerLeft,steerRight,accelKey,brakeKey;
            // the rotated layout uses different direction keys
            if(saveData.landscape!=0) { steerLeft=DOWN_PRESSED; steerRight=UP_PRESSED; accelKey=LEFT_PRESSED; brakeKey=RIGHT_PRESSED; }
            else { steerLeft=LEFT_PRESSED; steerRight=RIGHT_PRESSED; accelKey=UP_PRESSED; brakeKey=DOWN_PRESSED; }
            // Saves the start position so movement can be measured after a wall push.
            velocityDir.copyFrom(playerCar.position);
            int car;
            // Multiplayer always uses car 2's top speed, so both players have the same limit
            // whatever they picked, e.g. 7.5.
            if(raceState.mode==2) car=2; else car=raceState.car;
            float topSpeed=levelBase[car]/10.0f;
            // Race time in tenths since the start; it freezes once finished.
            if(!finished) raceState.time=(int)(currentTime()/100L)-startTimeOffset;
            int frameRate=(int)super.fps;
            // fps is clamped to at least 2, so the frame step time = 10/fps is at most 5, e.g. 25
            // fps gives 0.4.
            if(frameRate<2) frameRate=2;
            float time=10.0f/frameRate;
            // Velocity is rebuilt from heading and speed every frame rather than integrated.
            playerCar.velocity.components[0]=0; playerCar.velocity.components[1]=0;
            playerCar.velocity.components[2]=0;
            // Steering only works while at least one wheel is on the ground (openWheels < 4).
            if(openWheels<4) { // steering only with a wheel on the ground
                // Steering builds 1.5*time per frame up to ±6 and is ignored after finishing.
                if((keys&steerLeft)!=0&&!finished) { playerCar.steering-=1.5f*time;
                    if(playerCar.steering<-6) playerCar.steering=-6; playerCar.turnRate=-45;
                } else if((keys&steerRight)!=0&&!finished) { playerCar.steering+=1.5f*time;
                    if(playerCar.steering>6) playerCar.steering=6; playerCar.turnRate=-45;
                } else {
                    // With no steering key it returns toward 0 at 2.5*time per frame without
                    // overshooting.
                    if(playerCar.steering>0) { playerCar.steering-=2.5f*time;
                        if(playerCar.steering<0) playerCar.steering=0;
                    } else { playerCar.steering+=2.5f*time;
                        if(playerCar.steering>0) playerCar.steering=0;
                    } // end if
                    playerCar.turnRate=0;
                }
            } else { playerCar.steering=0; playerCar.turnRate=0; }
            // The heading turns by the steering value times the frame step, in degrees.
            playerCar.rotation.components[1]+=playerCar.steering*time;
            // The brake key also drives the exhaust glow: up by 255*time per frame, down by
            // 48*time when released.
            if((keys&brakeKey)!=0) { glowAlpha=(int)(glowAlpha+255f*time); if(glowAlpha>255) glowAlpha=255;
            } else { glowAlpha=(int)(glowAlpha-48f*time); if(glowAlpha<0) glowAlpha=0; }
            // Below 0.4 the fire key is treated as held, so with manual acceleration the car can
            // always pull away from a stop.
            if(playerCar.speed<0.4f) keys|=FIRE_PRESSED;
            // Throttle and brake need a wheel on the ground, like steering.
            if(openWheels<4) {
                if((keys&brakeKey)==0&&!finished) {
                    // Accelerates when automatic acceleration is on, or accel or fire is held, by
                    // 2.5% of the gap to top speed per time unit, e.g. top 6, speed 2, time 0.5
                    // adds 0.05.
                    if((saveData.manualAcceleration==0||(keys&(accelKey|FIRE_PRESSED))!=0)&&playerCar.speed<topSpeed) {
                        playerCar.speed=(float)(playerCar.speed+0.25*(topSpeed-playerCar.speed)/10.0*time);
                        if(playerCar.speed>topSpeed) playerCar.speed=topSpeed;
                    } // end if
                } else if(playerCar.speed>0.4f||finished) {
                    // Braking, or coasting after the finish, removes 0.3*time per frame; with the
                    // brake held below 0.4 the speed is left as it is.
                    playerCar.speed=(float)(playerCar.speed-0.3*time); if(playerCar.speed<0) playerCar.speed=0;
                } // end if
                // Two or more wheels on side strips drag the speed down by 0.14*time per frame,
                // but never below 1.
                if(contactCount>1&&playerCar.speed>1) { playerCar.speed=(float)(playerCar.speed-0.14*time);
                    if(playerCar.speed<1) playerCar.speed=1;
                } // end if
                // Any wheel on a strip vibrates at most once every 500 ms unless vibration is off.
                if(contactCount>0&&!finished) {
                    long now=System.currentTimeMillis();
                    if(lastTick<now-500) {
                      lastTick=now; if(saveData.vibrationOff==0) vibrate(250);
                    } // end if
                } // end if
            } // end if
            // move car along its heading
            playerCar.velocity.components[0]=(float)(playerCar.velocity.components[0]+
                Math.sin(playerCar.rotation.components[1]*Math.PI/180)*playerCar.speed);
            // Velocity is (sin, -cos) of the heading times speed, so heading 0 drives toward -z.
            playerCar.velocity.components[2]=(float)(playerCar.velocity.components[2]-
                Math.cos(playerCar.rotation.components[1]*Math.PI/180)*playerCar.speed);
            // Only x and z move here; height comes from the wheel heights in updateCars.
            playerCar.position.components[0]+=playerCar.velocity.components[0]*time;
            playerCar.position.components[2]+=playerCar.velocity.components[2]*time;
            // Wheel and corner points follow the new position before contacts are scanned.
            computeWheelPositions(playerCar.wheelPositions, playerCar.wheelVelocities,
                playerCar.position, playerCar.rotation);
            // The flags become the union of the slots under the four body corners, and the car's
            // segment is the lowest track index among them.
            scanContacts(sideContacts, playerCar.wheelVelocities[0]);
            scanContactsAny(sideContacts, playerCar.wheelVelocities[1]);
            scanContactsAny(sideContacts, playerCar.wheelVelocities[2]);
            scanContactsAny(sideContacts, playerCar.wheelVelocities[3]);
            playerCar.segment=firstContact(sideContacts);
            int touching=touchesCar(sideContacts);
            // Touching a roadside sprite cuts the speed to 0.5, once per contact.
            if(touching>0&&touchedCount==0&&playerCar.speed>0.5f) playerCar.speed=0.5f;
            touchedCount=touching;
            // After a wall push, speed is capped at the distance actually moved per time unit.
            if(collideCar(sideContacts)>0) { // limit speed to the distance actually moved
                // velocityDir now holds the movement over this frame, made non-negative per axis.
                velocityDir.subtract(playerCar.position, velocityDir);
                velocityDir.components[0]=Math.abs(velocityDir.components[0]);
                velocityDir.components[2]=Math.abs(velocityDir.components[2]);
                float moved;
                // Length is approximated as the larger axis plus half the smaller, e.g. 0.3 and
                // 0.1 give 0.35; at time 0.5 that caps speed at 0.7, with 0.1 as the floor.
                if(velocityDir.components[0]>velocityDir.components[2])
                    moved=velocityDir.components[0]+velocityDir.components[2]/2; 
                else moved=velocityDir.components[0]/2+velocityDir.components[2];
                float limit=moved/time;
                if(limit<0.1f) limit=0.1f;
                if(playerCar.speed>limit) playerCar.speed=limit;
            } // end if
            // Wheel physics runs every frame; the camera stops following once the car has
            // finished.
            updateCars(time); if(!finished) stepCamera(8);
            // The camera's segment defines cameraRig.lap, and the segment window is rebuilt around
            // it each frame it is found.
            scanContacts(frontContacts, cameraRig.offset);
            int nearest=firstContact(frontContacts);
            if(nearest>=0) {
                cameraRig.lap=nearest; prepareSegments(cameraRig.lap);
            } // end if
            
            // Heading turned by -90 degrees, dotted with the segment's step vector in the ground
            // plane, tells whether the camera faces along the track.
            float cosA=(float)Math.cos(Math.toRadians(cameraRig.angle-90));
            float sinA=(float)Math.sin(Math.toRadians(cameraRig.angle-90));
            reversed=cosA*trackSegments[cameraRig.lap].offset.components[0]+
                sinA*trackSegments[cameraRig.lap].offset.components[2]>0;
            // After finishing, multiplayer waits until the opponent's time has arrived
            // (opponentTime >= 0) before the finish countdown runs.
            if(finished) {
                if(raceState.mode!=2||opponentTime>=0) {
                    // Returns 1 once the countdown has run down.
                    if(finishCountdown<=0) return 1;
                    finishCountdown--;
                } // end if
            } else if(checkpointIndex[raceState.checkpoint]==nearest) { // checkpoint reached
                // A checkpoint counts only when the camera's segment equals its index exactly; the
                // current fps is saved for resuming the race.
                saveData.savedFps=(int)super.fps;
                // Without a reference time the delta line shows the elapsed time; otherwise it
                // compares against the same fraction of baseTime.
                if(baseTime<0) { timeDeltaText=formatTime(raceState.time);
                timeDeltaColor=-86;
                } else { int delta=raceState.time-baseTime*(raceState.checkpoint+1)/4;
                    // e.g. baseTime 600 at the second checkpoint expects 300; a time of 320 shows
                    // "+2:0" in red, 280 shows "-2:0" in green.
                    if(delta>0) { timeDeltaText="+"+formatTime(delta);
                    timeDeltaColor=0xFF0000;
                    } else { timeDeltaText="-"+ formatTime(-delta);
                    timeDeltaColor=0x00FF00;
                    }
                }
                // The delta line stays for two seconds of frames.
                timeDeltaTimer=(int)(super.fps*2L);
                raceState.checkpoint++;
                // The fourth checkpoint is the finish line.
                if(raceState.checkpoint>=4) {
                    soundPlayer.play(4); finished=true;
                    // Two thirds of a second of frames before results show.
                    finishCountdown=(int)(super.fps*2L/3L);
                    // Multiplayer sends a type 5 packet with the 4-byte finish time so the other
                    // side can end its race.
                    if(raceState.mode==2) { packetBuffer[0]=5;
                        packetBuffer[1]=4; writeInt(raceState.time, packetBuffer, 2);
                        link.writePacket(packetBuffer, 6);
                    } // end if
                } else vibrate(250);
            } // end if
            // The wrong-way message is held back for the first 3 seconds.
            if(raceState.time>30) {
                if(!reversed) centerMessage=textStrings.wrongWayMessage; else centerMessage=null;
            } // end if
            // 3000 tenths is a five-minute limit; the time label shows for one second and the race
            // ends with 2.
            if(raceState.time>=3000) {
                centerMessage=textStrings.timeLabel; showFrame(); sleep(1000);
                return 2;
            } // end if
            // More than one wheel off the road puts the car back on the camera's segment.
            if(blockedCount>1) resetCar(cameraRig.lap);
            // Two front wheels on a side strip while the wall on that side has shape 7 also resets
            // the car.
            if(frontBlocked>=2&&(turnSide==-1&&trackSegments[playerCar.segment].rightShape==7||
                turnSide==1&&trackSegments[playerCar.segment].leftShape==7)) resetCar(cameraRig.lap);
            // Segments 0 to 3 move the car to segment 5, the same start point prepareRace uses.
            if(playerCar.segment>=0&&playerCar.segment<4) resetCar(5);
            // A lost or closed link ends the race with -1.
            if(raceState.mode==2&&!syncState(time)) return -1;
            if(!finished&&raceState.mode!=2) {
                // Outside multiplayer the full race state is copied into the save slot for this
                // mode every frame, so the race can be resumed from the continue menu.
                saveData.cars[raceState.mode].copyFrom(playerCar);
                saveData.racers[raceState.mode].copyFrom(cameraRig);
                saveData.setups[raceState.mode].copyFrom(raceState);
            } // end if
            // Pause is checked only when the caller allows it; the countdown passes false.
            if(allowPause) {
                if(!isShown()) pauseRequested=true;
                if((keys&GAME_A_PRESSED)!=0||pauseRequested) return -1;
            }
            return 0;
        } // end updateCarPhysics()
        
        // write 32-bit little-endian int
        void writeInt(int value, byte[] data, int offset) {
            // Lowest byte first, e.g. 0x01020304 is written as 04 03 02 01.
            data[offset+0]=(byte)((value>>0)&0xFF); data[offset+1]=(byte)((value>>8)&0xFF);
            data[offset+2]=(byte)((value>>16)&0xFF); data[offset+3]=(byte)((value>>24)&0xFF);
        } // end writeInt()
        
        // read 32-bit little-endian value
        int readIntLE(byte[] data, int offset) {
            // (b+256)%256 turns each signed byte into 0..255; the top byte shifted by 24 restores
            // the sign through int overflow.
            return ((data[offset+0]+256)%256<<0)+((data[offset+1]+256)%256<<8)+((
                data[offset+2]+256)%256<<16)+((data[offset+3]+256)%256<<24);
        } // end readIntLE()
        
        // write float as 32-bit fixed point with 14 fraction bits
        void writeFloat(float value, byte[] data, int offset) {
            // 14 fractional bits, truncated toward zero, e.g. 1.5 becomes 24576; values must stay
            // within about ±131072.
            int a=(int)(value*16384);
            data[offset+0]=(byte)((a>>0)&0xFF); data[offset+1]=(byte)((a>>8)&0xFF);
            data[offset+2]=(byte)((a>>16)&0xFF); data[offset+3]=(byte)((a>>24)&0xFF);
        } // end writeFloat()
        
        // inverse of writeFloat()
        float readFloat(byte[] data, int offset) {
            // Rebuilds the int as in readIntLE and divides by 16384, e.g. 24576 gives 1.5.
            return (((data[offset+0]+256)%256<<0)+((data[offset+1]+256)%256<<8)+((
                data[offset+2]+256)%256<<16)+((data[offset+3]+256
                )%256<<24))/16384f;
        } // end readFloat()
        
        // network state synchronisation, sends local car state, processes opponent's packets
        boolean syncState(float delta) {
            // Returns false when the peer disconnected or left, which ends the race.
            long time=currentTime();
            // Type 4 with a 20-byte payload: x, z, heading, velocity x and velocity z at offsets
            // 2, 6, 10, 14 and 18, 22 bytes in all.
            if(time>lastSendTime) { packetBuffer[0]=4; packetBuffer[1]=20;
                // Height is never sent; each side puts the other car on the road with
                // updateSuspension.
                writeFloat(playerCar.position.components[0], packetBuffer, 2);
                writeFloat(playerCar.position.components[2], packetBuffer, 6);
                writeFloat(playerCar.rotation.components[1], packetBuffer, 10);
                writeFloat(playerCar.velocity.components[0], packetBuffer, 14);
                writeFloat(playerCar.velocity.components[2], packetBuffer, 18);
                link.writePacket(packetBuffer, 22); lastSendTime=time+250; 
            } // end if
            // At most one incoming packet is handled per frame.
            if(link.readPacket(packetBuffer)) {
                switch(packetBuffer[0]) {
                    // Type 0 shows the connection-failed text for half a second before ending.
                    case 0: centerMessage=textStrings.connectionFailedMessage; showFrame();
                    sleep(500); return false; // disconnected
                    // Type 1 is the peer leaving.
                    case 1: return false;
                    // Heading and velocity apply at once; the position is reached over interpSteps
                    // frames.
                    case 4: { float x=readFloat(packetBuffer, 2); float z=readFloat(packetBuffer, 6);
                    opponentRotation.components[1]=readFloat(packetBuffer, 10);
                    carVelocity.components[0]=readFloat(packetBuffer, 14); carVelocity.components[2]=
                        readFloat(packetBuffer, 18); interpSteps=4;
                    // glide towards the reported position over a few frames
                    carStepVelocity.components[0]=(x-carPosition.components[0])/interpSteps;
                    // e.g. an opponent reported 8 units further in x moves 2 units per frame for
                    // the next four frames.
                    carStepVelocity.components[2]=(z-carPosition.components[2])/interpSteps; 
                    // Velocity extrapolation runs for one second of frames after each state
                    // packet.
                    interpFrames=(int)super.fps; break; }
                    // The opponent's finish time lets this side leave its finish wait in
                    // updateCarPhysics.
                    case 5: opponentTime=readIntLE(packetBuffer, 2); break;
                    default: break;
                } // end switch
            } // end if
            // Both corrections add up in the same frame: extrapolation by velocity and the fixed
            // step toward the last report.
            if(interpFrames>0) { carPosition.components[0]+=carVelocity.components[0]*delta;
                carPosition.components[2]+=carVelocity.components[2]*delta; interpFrames--;
            } // end if
            if(interpSteps>0) { carPosition.components[0]+=carStepVelocity.components[0];
                carPosition.components[2]+=carStepVelocity.components[2]; interpSteps--;
            } // end if
            // Height and tilt are recomputed every frame from the road under the opponent's
            // wheels.
            updateSuspension(); return true;
        } // end syncState()
        
        // place camera behind the car and rebuild segments around it
        void resetCarPose() {
            // Puts the camera 8 units behind the car and finds the segment under it.
            stepCamera(8); scanContacts(frontContacts, cameraRig.offset);
            cameraRig.lap=firstContact(frontContacts);
            // If the camera is over no segment, index 0 is used so the window still gets built.
            if(cameraRig.lap<0) cameraRig.lap=0;
            // Segments must be built before the wheel points can find road.
            prepareSegments(cameraRig.lap);
            computeWheelPositions(playerCar.wheelPositions, playerCar.wheelVelocities,
                playerCar.position, playerCar.rotation);
        } // end resetCarPose()
        
        // format a time in tenths of a second as [minutes:]seconds:tenths
        String formatTime(int millis) {
            // The input is in tenths of a second; negative values mean no time.
            if(millis<0) return "-:-";
            // e.g. 754 gives 1 minute, 15 seconds and 4 tenths, shown as "1:15:4"; 95 gives "9:5".
            int hundredths=millis%10,seconds=(millis/10)%60,minutes=millis/600;
            if(minutes<=0) return ""+seconds+":"+hundredths;
            // Seconds are padded to two digits only when minutes are shown.
            if(seconds<10) return ""+minutes+":0"+seconds+":"+hundredths;
            return ""+minutes+":"+seconds+":"+hundredths;
        } // end formatTime()
        
        // render a hollow rectangle border
        void drawFrame(Graphics g, int x, int y, int w, int h) {
            // The bottom edge is w+1 wide so it fills the corner the right edge leaves open.
            g.fillRect(x, y, w, 1); g.fillRect(x, y, 1, h);
            g.fillRect(x, y+h, w+1, 1);
            g.fillRect(x+w, y, 1, h);
        } // end drawFrame()
        
        // draw translucent panel with border
        void drawPanel(Graphics g, int x, int y, int w, int h) {
            // The clip keeps the last partial 4x4 tiles inside the panel; drawRGB with
            // processAlpha true blends the translucent tile over the scene.
            g.setClip(x, y, w, h);
            for(int i=0; i<h; i+=4) for(int j=0; j<w; j+=4)
                g.drawRGB(panelPixels, 0, 4, x+j, y+i, 4, 4, true);
            g.setClip(0, 0, super.screenWidth, super.screenHeight);
            // A white border on the panel edge and a black one a pixel outside it.
            g.setColor(0xFFFFFF); drawFrame(g, x, y, w, h); g.setColor(0);
            drawFrame(g, x-1, y-1, w+2, h+2); 
        } // end drawPanel()
        
        // render the times table with its footer text
        void drawList(Graphics g) {
            // rows is the footer height in text rows; on the first draw it is taken from the
            // footer layout, and more than 3 rows drops the side margin.
            int rows=2,compact=0,margin=3;
            if(!menuDrawn) {
                layoutText(margin, 0, super.screenWidth-margin*2, super.screenHeight, menuFooter, true);
                rows=totalRows; if(rows>3) margin=0;
            }
            int left=3;
            // Width of a row number so names line up after it.
            int numberWidth=super.mediumFont.stringWidth("3. ");
            // Height: title, track and subtitle lines, the footer rows, and one small-font line
            // per table row.
            int height=super.mediumFontHeight*(rows+3)+super.smallFontHeight*menuItemCount;
            // If that does not fit, the subtitle line is dropped.
            if(height>super.screenHeight) { height-=super.mediumFontHeight; compact=1; }
            int top=(super.screenHeight-height)/2;
            int y=top;
            // The panel and table are drawn once per menuDrawn reset; later frames only redraw the
            // blinking footer.
            if(!menuDrawn) {
                // The panel is clamped to the screen.
                int h1=y-2, h2=height+4; if(h1<0) h1=0; if(h2>super.screenHeight-1) h2=super.screenHeight-1;
                drawPanel(g, left-1, h1, super.screenWidth-left*2, h2);
                g.setFont(super.mediumFont); drawText(g, 0, y, menuTitle, -86, 5);
                y+=super.mediumFontHeight;
                drawText(g, left+3, y, textStrings.trackLabel, -86, 1);
                drawText(g, 3, y, textStrings.trackNames[raceState.track], -1, 9);
                y+=super.mediumFontHeight;
                if(compact==0) { drawText(g, 0, y, menuSubtitle, -86, 5);
                y+=super.mediumFontHeight;
                } g.setFont(super.smallFont);
                for(int i=0; i<menuItemCount; i++) { drawText(g, left+3, y, ""+(i+1)+".",
                    -86, 1); drawText(g, left+3+numberWidth, y, labels[i], -1, 1);
                drawText(g, left+3, y, formatTime(menuValues[i]), -1, 9);
                y+=super.smallFontHeight; }
                // The footer is laid out again in the bottom rows of the panel, so drawHighlight
                // draws it in place.
                layoutText(margin, top+height-super.mediumFontHeight*rows, super.screenWidth-margin*2,
                    top+height, menuFooter, true); // footer text below the table
                menuDrawn=true;
            } 
            // Six-frame cycle: three frames light, three dark.
            blinkPhase=(blinkPhase+1)%6;
            int color; if(blinkPhase<3) color=0x94FFFF; else color=0x0092AD;
            // drawHighlight draws the footer rows and lets up/down scroll them.
            g.setFont(super.mediumFont); drawHighlight(g, color, 1);
        } // end drawList()
        
        // fill the times table for the current mode; optionally wait for a key
        int runMenu(boolean fullDetail) {
            // Fills labels and menuValues for the current mode and leaves the table ready for
            // drawList and insertScore.
            listBuilt=true;
            // Time trial shows the five saved best drivers for this track.
            if(raceState.mode==1) { // time trial
                menuTitle=textStrings.timeTrialLabel; menuSubtitle=textStrings.bestDriversTitle;
                menuItemCount=5; for(int i=0; i<5; i++) { labels[i]=saveData.names[i][raceState.track];
                menuValues[i]=saveData.scores[i][raceState.track];
                }
            } else if(raceState.mode==0) {
                menuTitle=textStrings.championshipTitle; menuSubtitle=textStrings.opponentsLabel;
                // Championship lists four rivals with their times for this track, and the player
                // last with no time.
                menuItemCount=5; for(int i=0; i<4; i++) { labels[i]=textStrings.driverNames[i];
                menuValues[i]=saveData.getTime(raceState.track, i); }
                labels[4]=saveData.profileName; menuValues[4]=-1;
            } else {
                menuTitle=textStrings.multiplayerTitle; menuSubtitle=textStrings.playersLabel;
                // Multiplayer lists just the two players, both without times.
                menuItemCount=2; labels[0]=saveData.profileName; menuValues[0]=-1;
                labels[1]=opponentName; menuValues[1]=-1;
            }
            // The first row's time becomes the reference for checkpoint deltas; the table will be
            // drawn fresh.
            baseTime=menuValues[0]; scrollPos=0; menuDrawn=false;
            menuFooter=textStrings.pressFireMessage;
            // With fullDetail false, or in multiplayer, the table is only filled and not shown.
            if(!fullDetail||raceState.mode==2) return 1;
            // Shows the table until a key: GAME_A returns -1, which sends runRace back to the
            // pickers; any other key starts the race.
            int oldState=screenState; screenState=4; while(true) {
                int keys=getNewlyPressedKeys();
                if((keys&GAME_A_PRESSED)!=0) { screenState=oldState; return -1; }
                if(keys!=0) { screenState=oldState; return 1; }
                showFrame();
            }
        } // end runMenu()
        
        // enter the time into the time-trial table and store it
        void saveResults() {
            // Switches to time-trial mode so runMenu loads this track's best drivers, slots the
            // championship time in, stores the table, and switches back to championship.
            raceState.mode=1; runMenu(false); insertScore();
            for(int i=0; i<5; i++) {
                saveData.names[i][raceState.track]=labels[i];
                saveData.scores[i][raceState.track]=menuValues[i];
                // The store is written after each of the five rows.
                saveData.saveToStore();
            } // end for
            raceState.mode=0;
        } // end saveResults()
        
        // end of race: show results, store times, unlock rewards in championship
        void showResults() {
            int state=screenState;
            // insertScore works on the table runMenu built before the race, so it returns the
            // finishing position (5 when not placed).
            listBuilt=false; int position=insertScore();
            switch(raceState.mode) {
            // Championship messages are indexed 0..3, so any place below third uses message 3.
            case 0: if(position>3) position=3;
                menuFooter=textStrings.trophyMessages[position];
                break;
            // Time trial indexes its message by the position, 5 meaning not placed, and saves the
            // updated table.
            case 1: menuFooter=textStrings.finishPositionMessages[position];
                for(int a=0; a<5; a++) { saveData.names[a][raceState.track]=labels[a];
                saveData.scores[a][raceState.track]=menuValues[a];
                saveData.saveToStore();
                } break;
            // Multiplayer: the lower time wins, and a tie goes to this player.
            case 2: if(raceState.time<=opponentTime) {
                labels[0]=saveData.profileName; menuValues[0]=raceState.time;
                labels[1]=opponentName; menuValues[1]=opponentTime;
                menuFooter=textStrings.finishPositionMessages[0];
                break;
            }
                labels[1]=saveData.profileName; menuValues[1]=raceState.time;
                labels[0]=opponentName; menuValues[0]=opponentTime;
                menuFooter=textStrings.finishPositionMessages[1];
                break;
            default: break;
            } // end switch
            // Draws the results with the times-table state until a fresh fire press, then restores
            // the previous screen state.
            scrollPos=0; menuDrawn=false; screenState=4; saveKeys();
            while((getNewlyPressedKeys()&FIRE_PRESSED)==0) showFrame();
            screenState=state;
            // The championship rank may unlock tracks and cars; the time is then also entered into
            // the time-trial table.
            if(raceState.mode==0) setRank(raceState.track, position);
            if(raceState.mode==0) saveResults();
        } // end showResults()
        
        // slot the current driver into the sorted table, returns the position or 5
        int insertScore() {
            // Walks rows from 4 up to 0; each row with a worse or empty time moves down one and
            // the driver takes its place, so the driver ends in the highest row beaten.
            int a,a1=5;
            for(a=4; a>=0; a--) {
                // e.g. [100,200,300,-1,-1] and 250: rows 4 and 3 are empty and row 2 is worse, so
                // the result is [100,200,250,300,-1] and the method returns 2.
                if(menuValues[a]<0||raceState.time<menuValues[a]) { // compare times
                    if(a<4) {
                        // Row 4 has nowhere to move, so its entry drops off the table.
                        labels[a+1]=labels[a]; menuValues[a+1]=menuValues[a];
                    } // end if
                    labels[a]=saveData.profileName;
                    menuValues[a]=raceState.time; a1=a;
                } // end if
            } // end for
            // 5 when the driver beat no row.
            return a1;
        } // end insertScore()
        
        // record the championship rank and unlock tracks and cars
        void setRank(int track, int rank) {
            // Per track, tiers holds 4 locked, 3 open without a cup, or 0..2 for the best cup won
            // (lower is better); a[i] is how many leading tracks car i needs, and b[i] the worst
            // tier allowed on them.
            int[] a={-1, 4, 8, 12},b={-1, 2, 1, 0};
            // Only the top three places count, and a tier only ever improves.
            if(rank>2) return;
            if(saveData.tiers[track]<=rank) return;
            saveData.tiers[track]=rank;
            // A locked track opens once the track before it has a cup; a newly opened track has
            // tier 3, so unlocking does not cascade within one pass.
            for(int i=1; i<12; i++) {
                if(saveData.tiers[i]==4&&saveData.tiers[i-1]<=2) {
                    saveData.tiers[i]=3;
                    showOverlay(textStrings.trackUnlockedMessage, textStrings.trackNames[i]);
                }
            } // end for
            // Cars 1 to 3 with upgrades==1 are locked: car 1 needs the first 4 tracks with any
            // cup, car 2 the first 8 with tier 1 or better, car 3 all 12 in first place.
            for(int i=1; i<4; i++) { if(saveData.upgrades[i]!=1) continue;
            int c=0;
            for(int j=0; j<a[i]; j++) { if(saveData.tiers[j]>b[i]) c=1;
            } if(c==0) {
                    // upgrades 0 means unlocked; car 3 also shows the champion message.
                    saveData.upgrades[i]=0;
                    showOverlay(textStrings.carUnlockedMessage, textStrings.carNames[i]);
                    if(i==3) showOverlay(textStrings.goodJobMessage, textStrings.championMessage);
                } // end if
            } // end for
            // Saved once after all unlocks.
            saveData.saveToStore();
        } // end setRank()
        
        // draw message panel over the race scene
        void drawOverlay(Graphics g) {
            // The panel is six medium-font lines high, centred vertically over the race scene.
            int a, x, y=super.mediumFontHeight*6; a=(super.screenHeight-y)/2;
            drawRace(g); drawPanel(g, 3-1, a-3, super.screenWidth-3*2, y+6);
            x=(super.screenHeight-super.mediumFontHeight*3)/2; g.setFont(super.mediumFont);
            drawText(g, 0, x, overlayTop, -86, 5);
            // The second line is two lines below the first.
            drawText(g, 0, x+super.mediumFontHeight*2, overlayBottom, 0xFFFFFF, 5);
        } // end drawOverlay()
        
        // show a two-line message until the fire key is pressed
        void showOverlay(String top, String bottom) {
            // Draws the overlay once and restores the screen state; the frame stays visible while
            // the loop only sleeps and polls keys.
            int a=screenState; overlayTop=top; overlayBottom=bottom; screenState=6;
            showFrame(); screenState=a; saveKeys();
            while((getNewlyPressedKeys()&FIRE_PRESSED)==0) sleep(100);
        } // end showOverlay()
        
        // track with the highest tier below 4
        int bestTrackIndex() {
            // Returns the track with the highest tier below 4, the first in a tie; b starts at 0,
            // so if no open track has a tier above 0, track 0 is returned.
            int b=0,c=0;
            for(int i=0; i<12; i++) {
                // e.g. tiers [1,3,4,...] give track 1, the open track with no cup yet.
                if(saveData.tiers[i]<4&&saveData.tiers[i]>b) { c=i; b=saveData.tiers[i]; }
            } // end for
            return c;
        } // end bestTrackIndex()
        
        // populate and run the track picker
        int showMenuRows(int selectedRow, boolean limit) {
            // Championship (limit true) starts the cursor on the track returned by bestTrackIndex.
            if(limit) selectedRow=bestTrackIndex();
            beginMenu(textStrings.selectTrackLabel);
            for(int i=0; i<12; i++) {
                int j=saveData.tiers[i];
                // Championship shows each track's cup image, with none for tier 3; time trial
                // shows only the lock image. In both, a track with tier above 3 cannot be chosen.
                if(limit) {
                    if(saveData.tiers[i]==3) addTrackItem(textStrings.trackNames[i], null, i, saveData.tiers[i]>3);
                    else addTrackItem(textStrings.trackNames[i], cupImages[j], i, saveData.tiers[i]>3);
                } else if(saveData.tiers[i]>3) addTrackItem(textStrings.trackNames[i], cupImages[4], i, saveData.tiers[i]>3);
                else addTrackItem(textStrings.trackNames[i], null, i, saveData.tiers[i]>3);
            } return selectRow(selectedRow);
        } // end showMenuRows()
        
        // car picker
        int pickMenu(boolean limit) {
            int i,j=0;
            beginMenu(textStrings.selectCarLabel);
            for(i=0; i<4; i++) {
                // Cars can be locked only when limit is true; ids equal car numbers 0..3.
                addTrackItem(textStrings.carNames[i], null, i, saveData.upgrades[i]>0&&limit);
                // The cursor starts on the last unlocked car.
                if(saveData.upgrades[i]==0) j=i;
            } // end for
            // Switches the menu to the horizontal picker with the spinning car preview.
            showCarPreview=1; menuState=1; return selectRow(j);
        } // end pickMenu()
        
        // ask the peer to confirm the race start
        boolean confirmTrack() {
            // Type 3 with a single zero payload byte; both sides send it, so each waits for the
            // other's.
            packetBuffer[0]=3;
            // Waits with no time limit; any packet other than type 3 counts as refusal.
            packetBuffer[1]=1; packetBuffer[2]=0; link.writePacket(packetBuffer, 3);
            while(true) { if(link.readPacket(packetBuffer)) { if(packetBuffer[0]==3) return true; return false;
            } sleep(100);
            }
        } // end confirmTrack()
       
        // drain any pending packets
        void drainPackets() {
            // Discards packets left from an earlier race, pausing 10 ms between reads.
            while(link.readPacket(packetBuffer))
                sleep(10);
        } // end drainPackets()
        
        // exchange car choice and player name with the peer
        boolean exchangeNames() {
            // The name is encoded with the platform's default encoding; if that fails, two zero
            // bytes are sent instead.
            String encoding=System.getProperty("microedition.encoding");
            byte[] data; try { data=saveData.profileName.getBytes(encoding);
            } catch(Exception ie) { data=new byte[2]; }
            // Type 6, payload length 2+n: car id, name length, then the name bytes.
            packetBuffer[0] = 6; packetBuffer[1] = (byte)(2 + data.length); packetBuffer[2] = (byte)raceState.car; packetBuffer[3] =
                (byte)data.length;
            for(int i = 0; i < data.length; i++) packetBuffer[4 + i] = data[i];
            // The total packet length is the payload plus the two header bytes.
            link.writePacket(packetBuffer, packetBuffer[1] + 2);
            while(true) {
                if(link.readPacket(packetBuffer)) {
                    switch(packetBuffer[0]) {
                        // The reply carries the opponent's car id, which must index a loaded car
                        // model.
                        case 6: opponentId = packetBuffer[2];
                        if(opponentId < 0 || opponentId >= carModels.length) return false;
                        // A name that cannot be decoded falls back to a fixed label.
                        try { opponentName = new String(packetBuffer, 4, packetBuffer[3], encoding);
                        } catch(Exception ie) { opponentName = "Opponent"; }
                        return true;
                        default: return false;
                    } // end switch
                }
                sleep(100);
            } // end while
        } // end exchangeNames()
        
        // swing the camera in behind the car before the start
        void introLoop() {
            // Places the camera behind the car and builds the segment window first.
            resetCarPose();
            // Pulls the camera in from 18 to 8 units behind the car over eleven frames.
            for(int i = 18; i >= 8; i--) { stepCamera(i);
                showFrame();
            }
        } // end introLoop()
        
        // initialise car state for a new or resumed race
        void prepareRace(boolean resume) {
            // Resuming rebuilds the window around the saved segment and sets the offset so now/100
            // - offset equals the saved time.
            if(resume) { prepareSegments(playerCar.segment);
                startTimeOffset=(int)(currentTime()/100)-raceState.time;
            } else { playerCar=new CarState(); cameraRig=new RacerState();
                cameraRig.offset.components[0]=0; cameraRig.offset.components[1]=5;
                cameraRig.offset.components[2]=0; cameraRig.angle=180;
                // Segment 5 is the starting point; updateCarPhysics also sends the car back here
                // if it reaches segments 0 to 3.
                resetCar(5); wheelSamples=new Vector4[4];
                for(int i=0; i<4; i++) wheelSamples[i]=new Vector4();
            }
            // In multiplayer both cars start at the same point and are then separated.
            if(raceState.mode==2) { carPosition.copyFrom(playerCar.position);
                opponentRotation.copyFrom(playerCar.rotation);
                // cars start side by side
                if(isHost) { carPosition.components[0]+=2;
                    // The host starts at -2 in x and the client at +2, and each side places the
                    // other car to match, so both agree on the grid.
                    playerCar.position.components[0]-=2;
                } else { carPosition.components[0]-=2;
                    playerCar.position.components[0]+=2;
                }
                // No pending glide toward an earlier reported position.
                interpSteps=0;
            } // end if
            // openWheels 0 lets the car steer and accelerate from the first frame.
            blockedCount=0; contactCount=0; openWheels=0; timeDeltaTimer=0;
            finished=false; finishCountdown=0;
        } // end prepareRace()
        
        // race loop until finish, time-out or abort
        int raceLoop() {
            // The timer is shown only during the race loop.
            int a; showTimer=true;
            // Each frame updates, then draws while the race continues.
            do { a=updateCarPhysics(true);
                if(a==0) showFrame();
                // Music track 3 restarts whenever nothing is playing.
                if(soundPlayer.playingIndex()==-1) soundPlayer.play(3);
            } while(a==0);
            switch(a) {
            case -1: return -1;
            // A finished race hides the timer, shows results and clears the resumable flag for
            // this mode.
            case 1: showTimer=false; showFrame(); showResults();
                if(raceState.mode!=2) saveData.savedRaces[raceState.mode]=0; return 1;
            // A time-out also clears that flag, without results.
            case 2: if(raceState.mode!=2) saveData.savedRaces[raceState.mode]=0; return 1;
            default: return 1;
            }
        } // end raceLoop()
        
        // resume a saved race
        int startLocalRace(int index) {
            // Copies the saved car, camera and race state of slot index (0 championship, 1 time
            // trial).
            playerCar.copyFrom(saveData.cars[index]);
            cameraRig.copyFrom(saveData.racers[index]);
            raceState.copyFrom(saveData.setups[index]);
            // Loads the track, rebuilds the window around the saved segment and fills the table so
            // baseTime is known for checkpoint deltas.
            setScreen(3, raceState.track); prepareRace(true); runMenu(false); soundPlayer.stopSounds();
            // Frame timing restarts from the fps saved at the last checkpoint.
            resetFps(saveData.savedFps); pauseRequested=false;
            return raceLoop();
        } // end startLocalRace()
        
        // full race flow: track and car selection, countdown, race
        int runRace() {
            // car -1 means the track has not been picked yet, so the track picker opens first.
            raceState.car=-1;
            // The whole selection restarts if the player backs out of the times table.
            do { setScreen(2, 0);
                if(raceState.mode==2) {
                    // Multiplayer order: car, then the track (the host picks and sends it, the
                    // client waits), then car and name exchange; any cancel or failure returns -1.
                    raceState.car=pickMenu(false); if(raceState.car==-1) return -1;
                    raceState.track=pickSharedTrack(); if(raceState.track==-1) return -1;
                    if(!exchangeNames()) return -1;
                } else {
                    // Only championship locks tracks by rank and shows cups.
                    do { boolean lock=true;
                        if(raceState.mode==1) lock=false;
                        // The track picker opens only while no car is chosen; backing out of it
                        // leaves runRace with 1.
                        if(raceState.car==-1) { raceState.track=showMenuRows(0, lock);
                            if(raceState.track==-1) return 1;
                        }
                        // Backing out of the car picker leaves car at -1, which reopens the track
                        // picker.
                        raceState.car=pickMenu(true);
                    } while(raceState.car==-1); // back to the track picker
                }
                // Loads the race assets for the chosen track.
                raceState.checkpoint=0; setScreen(3, raceState.track);
                prepareRace(false); soundPlayer.stopSounds();
                // reversed true keeps the wrong-way message off until the first physics frame, and
                // opponentTime -1 means the opponent has not finished.
                lastTick=0; opponentTime=-1; reversed=true; centerMessage=null;
                showTimer=false; raceState.time=0; introLoop();
                // Multiplayer needs the peer's start confirmation after the intro.
                if(raceState.mode==2&&!confirmTrack()) return 1;
            } while(runMenu(true)==-1); // show best times

            // Marks the race as resumable for this mode.
            if(raceState.mode!=2) saveData.savedRaces[raceState.mode]=1;
        
            // countdown
            for(int i=0; i<3; i++) {
                // Two low beeps and one high one, one second apart.
                if(i<2) soundPlayer.play(1); else soundPlayer.play(2);
                centerMessage=textStrings.countdownTexts[i];
                // The race clock starts with the last step, and physics runs during it, without
                // pausing.
                if(i==2) { pauseRequested=false; resetFps(saveData.savedFps);
                    startTimeOffset=(int)(currentTime()/100);
                } // end if
                long l=currentTime(); while(currentTime()<l+1000) {
                    if(i==2) updateCarPhysics(false);
                    showFrame();
                }
            }
            // Clears the last countdown text before racing.
            centerMessage=null;

            return raceLoop();
        } // end runRace()
        
        // switch asset set: 1 common, 2 menus, 3 race on track param
        void setScreen(int newScreen, int param) {
            // Each switch drops the previous screen's assets and TrackSegment resources first, so
            // memory is freed before the next set loads.
            if(currentScreen==newScreen) return;
            screenState=-1; currentScreen=-1; titleImage=null; propImages=null;
            lastEndCap=null; downImage=null; continueIcon=null; 
            newIcon=null; helpIcon=null; optionsIcon=null; globeIcon=null; trackSegments=null;
            segmentCache=null; squaresTexture=null; billboards=null; backgroundImage=null;
            TrackSegment.release(); System.gc();
            switch(newScreen) {
                // Set 1 holds the shared menu images plus the car models and glow mesh; run()
                // loads it once at startup.
                case 1: titleUpImage=GameScreen.loadImage("/title/title_up.png");
                backIcon=GameScreen.loadImage("/icon/back.png");
                titleUpImage2=GameScreen.loadImage("/title/title_up2.png");
                titleLogoImage=GameScreen.loadImage("/title/title_pc.png");
                for(int i=0; i<6; i++) { barImages[i]=GameScreen.loadImage("/title/bar"+(i+1)+".png");
                barImagesDim[i]=GameScreen.loadImage("/title/bar"+(i+1)+"d.png"); }
                for(int i=0; i<4; i++) borderImages[i]=GameScreen.loadImage("/title/border"+(i+1)+".png");
                // titleHeight, the footer image height, is used as the slide distance and layout
                // unit for menus.
                titleDownImage=GameScreen.loadImage("/title/title_down.png"); titleHeight=titleDownImage.getHeight();
                cupImages[0]=GameScreen.loadImage("/cup/1.png"); cupImages[1]=GameScreen.loadImage("/cup/2.png");
                cupImages[2]=GameScreen.loadImage("/cup/3.png"); cupImages[3]=GameScreen.loadImage("/cup/4.png");
                cupImages[4]=GameScreen.loadImage("/cup/5.png"); leftArrows[0]=GameScreen.loadImage("/arrows/l1.png");
                leftArrows[1]=GameScreen.loadImage("/arrows/l2.png"); rightArrows[0]=GameScreen.loadImage("/arrows/r1.png");
                rightArrows[1]=GameScreen.loadImage("/arrows/r2.png"); arrowW=leftArrows[0].getWidth();
                arrowHeight=leftArrows[0].getHeight(); loadCarModels(); setupMesh();
                break;
                // Menus draw on the canvas itself, so the rotated offscreen image is dropped
                // first; 3D uses the full screen with depth testing.
                case 2: disposeOffscreen(); prepareLayout(false); setDrawMode(false);
                titleImage=GameScreen.loadImage("/title/title.png");
                titleTextImage=GameScreen.loadImage("/title/title_text.png");
                propImages=new Image[4];
                for(int i=0; i<4; i++) propImages[i]=GameScreen.loadImage("/title/prop"+(i+1)+".png");
                continueIcon=GameScreen.loadImage("/icon/continue.png");
                newIcon=GameScreen.loadImage("/icon/new.png");
                helpIcon=GameScreen.loadImage("/icon/help.png");
                optionsIcon=GameScreen.loadImage("/icon/options.png");
                globeIcon=GameScreen.loadImage("/title/globe.png");
                lastEndCap=GameScreen.loadImage("/title/top.png"); downImage=GameScreen.loadImage("/title/down.png");
                screenState=2; break;
                // Track loading shows progress steps 5, 50, 60 and 100 through showTransition.
                case 3: showTransition(5); TrackSegment.setDetailLevel(3);
                showTransition(50); loadTrack(param); showTransition(60);
                setDrawMode(true); showTransition(100); screenState=3;
                // The offscreen image is set up before prepareLayout so the viewport uses the
                // swapped landscape size.
                if(saveData.landscape!=0) initOffscreen(); prepareLayout(true); 
                break;
                default: break;
            } // end switch
            // Remembered so repeated calls for the same set return at once.
            currentScreen=newScreen;
        } // end setScreen()
        
        // loading screen: header with loading text
        void drawLoadingTitle(Graphics g) { drawTitleBar(g, textStrings.loadingMessage); }
        
        /**
         * Draws one frame in state 5 with the given progress value, then restores the previous
         * state.
         */
        void showTransition(int param) { int oldState = screenState; screenState=5;
        transitionArg=param; showFrame(); screenState=oldState; }

        // draw a bar of tiles: top row, h pixels of middle rows, bottom row
        void drawBarRow(Graphics g, int x, int y, int h, Image[] images) {
            // Image roles: 0 top-left cap, 3 top fill, 1 middle-left, 4 middle fill, 2 bottom-left
            // cap, 5 bottom fill; fills repeat to the right screen edge.
            if(x<0) x=0;
            int x2=x;
            g.drawImage(images[0], x2, y, 0);
            for(x2+=images[0].getWidth(); x2<super.screenWidth; x2+=images[3].getWidth())
                g.drawImage(images[3], x2, y, 0);
            // Middle rows repeat down from below the top row and are clipped to exactly h pixels.
            int top=y+images[0].getHeight();
            g.setClip(0, top, super.screenWidth, h);
            for(int y2=top; y2<top+h; y2+=images[4].getHeight()) {
                g.drawImage(images[1], x, y2, 0);
                for(x2=x+images[1].getWidth(); x2<super.screenWidth; x2+=images[4].getWidth())
                    g.drawImage(images[4], x2, y2, 0);
            }
            g.setClip(0, 0, super.screenWidth, super.screenHeight);
            // The bottom row starts right after the h middle pixels.
            int bottom=top+h;
            g.drawImage(images[2], x, bottom, 0);
            for(x2=x+images[2].getWidth(); x2<super.screenWidth; x2+=images[5].getWidth())
                g.drawImage(images[5], x2, bottom, 0);
        } // end drawBarRow()
        
        // draw top or bottom border strip
        void drawBanner(Graphics g, int x, int y, boolean type) {
            // true draws the top border with images 0 and 1, false the bottom border with 2 and 3.
            int a=0; if(!type) a=2;
            g.drawImage(borderImages[a], x, y, 0);
            int x2=x+borderImages[a].getWidth();
            // The fill image follows its cap in the array.
            a++;
            for(; x2<super.screenWidth; x2+=borderImages[a].getWidth())
                g.drawImage(borderImages[a], x2, y, 0);
        } // end drawBanner()
        
        // draw a framed panel between top and bottom
        void drawRowBar(Graphics g, int x, int top, int bottom) {
            // The middle height leaves room for two bar caps and two borders between top and
            // bottom.
            drawBarRow(g, x, top+borderImages[0].getHeight(), bottom-top-(barImages[0].getHeight()+
                borderImages[0].getHeight())*2, barImagesDim);
            // Borders start 30 px right of the bar.
            drawBanner(g, x+30, top, true);
            drawBanner(g, x+30, bottom-borderImages[0].getHeight(), false);
        } // end drawRowBar()
  
        // draw header and footer images and the header text
        void drawTitleBar(Graphics g, String text) {
            int width=titleUpImage.getWidth();
            // The right-hand piece sits at the right edge and the plain piece is tiled leftwards
            // until x passes 0.
            int x=super.screenWidth-titleUpImage2.getWidth();
            g.drawImage(titleUpImage2, x, 0, 0);
            while(x>=0) { x-=width; g.drawImage(titleUpImage, x, 0, 0); }
            // The footer image is centred at the bottom.
            g.drawImage(titleDownImage, (super.screenWidth-titleDownImage.getWidth())/2, super.screenHeight-titleHeight, 0);
            // The upper 33/53 of the header holds the title text and logo, each centred in it
            // vertically.
            int a=titleUpImage.getHeight()*33/53;
            int y=(a-titleTextImage.getHeight())/2;
            g.drawImage(titleTextImage, 2, y, 0);
            y=(a-titleLogoImage.getHeight())/2-2;
            g.drawImage(titleLogoImage, super.screenWidth-titleLogoImage.getWidth()-2, y, 0);
            // Optional text is centred in the lower part of the header.
            if(text!=null) drawText(g, 5, a+(titleUpImage.getHeight()*2/5-super.mediumFontHeight)/2, text, 0, 0);
        } // end drawTitleBar()
        
        // draw image with a waving distortion, two lines at a time
        void drawFlag(Graphics g, Image image, int xOffset, int height, int size) {
            // Draws the image in 2 px strips, each moved sideways by a sine wave.
            int m=image.getHeight(),n=image.getWidth();
            // Time goes into the phase as 2*t*π/2048, giving one full wave every 2048 ms.
            long time=currentTime()%4096;
            for(int yOffset=0; yOffset<m; yOffset+=2) {
                int a;
                // With size -1 every strip swings by 10 px; otherwise the swing is half the
                // strip's distance from row size, which is the mirror line for reflections.
                if(size==-1) a=10; else a=(yOffset+height-size)/2;
                int x2=xOffset+(int)(Math.sin(2L*time*3.14f/2048+(yOffset+height)/8f)*a);
                // The clip leaves only the two rows of this strip visible while the whole image is
                // drawn shifted.
                g.setClip(x2, yOffset+height, n, 2);
                g.drawImage(image, x2, height, 0);
            } g.setClip(0, 0, super.screenWidth, super.screenHeight);
        } // end drawFlag()
        
        // draw main menu background
        void drawLogo(Graphics g) {
            // The logo is drawn only while the menu assets are loaded.
            if(titleImage==null) return;
            long time=currentTime()%4096;
            int a,n,m,x;
            a=titleUpImage.getHeight(); n=titleImage.getWidth(); m=titleImage.getHeight();
            g.setColor(0xFFFFFF); x=(super.screenWidth-n)/2; // clear area around the waving image
            // White fills the sides of the image, overlapping its edges by 10 px so the wave does
            // not leave gaps.
            g.fillRect(0, a, x+10, m);
            g.fillRect(x+n-10, a, super.screenWidth, m);
            g.fillRect(0, a+m, super.screenWidth, super.screenHeight);
            drawFlag(g, titleImage, x, a, -1);
        } // end drawLogo()
        
        /**
         * Draws the open menu: its background, the optional car preview and text page, then either
         * the vertical list of up to five rows or the horizontal picker, followed by header and
         * soft-key labels.
         */
        void drawMenu(Graphics g) {
            // offsets and sizeMult give the x indent and y slot (in row heights) for list rows
            // -3..+3 around the selected row, indexed by b+3.
            short[] offsets = { 60, 30, 15, 0, 15, 30, 60 };
            short[] sizeMult = { -1, -1, -1, 0, 1, 1, 1 };
            // Draw order: outer rows first, selected row last so it lies on top.
            int[] shift={-2, 2, -1, 1, 0};
            // Rows grow by however much the font is taller than 16 px.
            int pad=super.mediumFontHeight-16; if(pad<0) pad=0;
            int h=barImages[0].getHeight()*2+pad;
            g.setFont(super.mediumFont);
            // The race scene is used as a background only when needsRedraw is set, then kept until
            // a key changes something.
            if(listMode==1) drawLogo(g); else if(needsRedraw) {
                drawRace(g); g.setClip(0, 0, super.screenWidth, super.screenHeight);
                needsRedraw=false;
            }
            // The preview car spins 10 degrees per frame.
            if(showCarPreview!=0) { drawCarPreview(g); cameraRig.angle+=10; }
            // The text page slides in with the menu, 12 px per scroll step.
            if(messageVisible!=0) { int x=scrollPos*12+2; // slide in with the menu
                // Screens under 150 px high use a bar without the top and bottom borders.
                if(super.screenHeight<150) {
                    drawBarRow(g, x, titleUpImage.getHeight()+1, 
                        super.screenHeight-titleDownImage.getHeight()-2-(titleUpImage.getHeight()+
                        2+borderImages[0].getHeight()*2+4), barImagesDim);
                } else drawRowBar(g, x, titleUpImage.getHeight()+2, 
                    super.screenHeight-titleDownImage.getHeight()-2);
                // Text shows only when the page is fully in.
                if(scrollPos==0) drawHighlight(g, 0, 0);
            }
            if(menuState==0) { // vertical list
                if(messageVisible==0) {
                    // m is the vertical centre between header and footer, where the selected row
                    // sits.
                    int m=(super.screenHeight-titleUpImage.getHeight()-titleDownImage.getHeight())/2+
                        titleUpImage.getHeight();
                    int first=0;
                    // When still, only the three middle rows are drawn; during an animation the
                    // two outer rows are drawn too, as they slide in or out.
                    if(scrollOffset==0) first=2;
                    for(int i5=first; i5<5; i5++) { // rows around the selection
                        // Rows outside the list show the top or bottom end cap and no text.
                        int b=shift[i5]; int n2=selectedTrack+b;
                        String n=null; int isEnd=1; Image w;
                        if(n2<0) w=lastEndCap;
                        else if(n2>=trackCount) w=downImage;
                        else { w=trackIcons[n2]; n=trackNames[n2]; isEnd=0; }
                        // Rows slide in horizontally 12 px per scroll step.
                        int z=scrollPos; if(z<0) z=0; int x=z*12+5;
                        Image[] bars; int color;
                        // Only the selected row uses the bright bar images, and only when no
                        // animation runs.
                        if(b==0&&scrollOffset==0) { bars=barImages; color=0xFF000000; }
                        else { bars=barImagesDim; color=0xFF657565; }
                        int y2;
                        // During a move each row blends toward the neighbouring slot over six
                        // frames, e.g. scrollOffset 3 puts the selected row half a row height
                        // lower and 7 px further right.
                        if(scrollOffset>=0)
                            y2=m+(sizeMult[b+3]*h+(sizeMult[b+3+1]-sizeMult[b+3])*
                            scrollOffset*h/6); else y2=m+(sizeMult[b+3]*h+(
                            sizeMult[b+3-1]-sizeMult[b+3])*-scrollOffset*h/6); 
                        int x2;
                        if(scrollOffset>=0) x2=x+(offsets[b+3]+(offsets[b+3+1]-
                            offsets[b+3])*scrollOffset/6); else x2=x+(offsets[b+3]+(
                            offsets[b+3-1]-offsets[b+3])*-scrollOffset/6);
                        // Bars stay on screen at the left; the bar is centred on y2.
                        if(x2<0) x2=0; drawBarRow(g, x2, y2-h/2, pad, bars);
                        x2+=6;
                        // An entry without an icon gets the globe placeholder.
                        if(w!=null) {
                            if(isEnd==0) {
                            g.drawImage(backIcon, x2, y2-backIcon.getHeight()/2, 0); 
                            }
                            else x2+=4;
                            g.drawImage(w, x2+(backIcon.getWidth()-w.getWidth())/2, y2-w.getHeight()/2, 0);
                            x2+=backIcon.getWidth();
                        } else {
                            g.drawImage(globeIcon, x2+(backIcon.getWidth()-globeIcon.getWidth())/2,
                                y2-globeIcon.getHeight()/2, 0);
                            x2+=backIcon.getWidth();
                        }
                        if(n!=null) { x2+=3; drawText(g, x2, y2-super.mediumFontHeight/2,
                        n, color, 0); }
                    }
                    int z=scrollPos*12+5+40;
                    drawBanner(g, z, m-h/2-h-borderImages[0].getHeight(), true);
                    drawBanner(g, z, m+h/2+h, false);
                } // end if
            } else if(menuState==1) { // horizontal picker
                // blinking arrows to left and right of the selected entry
                int z=listY+scrollPos; int color=-86;
                // Locked entries use a different colour.
                if(trackLocked[selectedTrack]) color=0xFF888822;
                int frame;
                // Arrows switch images every three frames using blinkTick.
                if(blinkTick<3) frame=1; else frame=0;
                int b=z+(super.mediumFontHeight-leftArrows[0].getHeight())/2;
                g.drawImage(leftArrows[frame], 1, b, 0);
                g.drawImage(rightArrows[frame],
                super.screenWidth-leftArrows[0].getWidth()-1, b, 0);
                drawText(g, 0, z, trackNames[selectedTrack], color, 5);
            } // end if
            String i5;
            // The picker puts the selected name in the header, other menus their title.
            if(menuState==1) i5=trackNames[selectedTrack];
            else i5=titleLine; if(selectedIndex!=0) i5=null;
            drawTitleBar(g, i5);
            // The left label greys out for the flash after a press, and takes the locked colour
            // when the entry cannot be chosen.
            if(hasHint) { int b; // left soft key label, flashes when pressed
                // -1 is the normal label colour passed to drawText.
                if(flashTicks>0&&flashKind==1) b=0xFF666666; else b=-1;
                if(trackLocked[selectedTrack]) b=0xFF888822;
                drawText(g, 4, listY, selectHint, b, 0);
            } if(hasSecondHint) { int b; // right soft key label
                if(flashTicks>0&&flashKind==2) b=0xFF666666; else b=-1;
                drawText(g, 4, listY, selectHint2, b, 8);
            }
        } // end drawMenu()
        
        // run the current menu until an entry is chosen, returns its id or -1
        int selectRow(int menuLine) {
            // menuLine is an entry id, not a row; the cursor goes to the row with that id, or to
            // row 0 if none matches.
            int a, result=-1; boolean cont=false;
            // With introFlag 0 the menu appears without sliding in.
            scrollOffset=0; needsRedraw=true; if(introFlag==0) scrollPos=0;
            // visibleCount rows of font height plus 2 fit between header and footer, capped at the
            // number of entries.
            visibleCount=(super.screenHeight-titleHeight-titleHeight)/
                (super.mediumFontHeight+2); if(trackCount<visibleCount) visibleCount=
                trackCount; marginX=(super.screenHeight-visibleCount*
                (super.mediumFontHeight+2))/2;
            // listY is the soft-key row, centred in the footer.
            blinkTick=0; scrollStart=0; listY=super.screenHeight-titleHeight+
                (titleHeight-(super.mediumFontHeight+2))/2; selectedTrack=0;
            for(a=0; a<trackCount; a++) { if(trackIds[a]==menuLine) selectedTrack=a;
            } // end for, set cursor
            // setTimedRace stored a duration; it becomes an absolute deadline here.
            if(timedRace) timedDeadline+=currentTime();
            // The menu draws with state 2 and the previous state returns with the result.
            int oldState=screenState; screenState=2;
            // Each frame counts down the label flash.
            saveKeys(); while(true) { if(flashTicks>0) flashTicks--;
                if(!cont) { if(scrollPos>0) {
                    // slide the menu in
                    scrollPos-=4; if(scrollPos<0) scrollPos=0;
                    } } else if(flashTicks==0&&scrollPos<titleHeight) scrollPos+=4; // slide out after a choice
                // Keeps the vertical list's first visible row around the cursor, within the list.
                if(menuState==0) {
                    scrollStart=selectedTrack-visibleCount/2; if(scrollStart<
                        0) scrollStart=0; if(scrollStart>trackCount-visibleCount)
                    scrollStart=trackCount-visibleCount;
                }
                // Row animations count toward 0 by one each frame.
                showFrame(); if(scrollOffset>0) scrollOffset--; if(scrollOffset<0)
                scrollOffset++;
                // Keys pressed during an animation are dropped.
                blinkTick=(blinkTick+1)%6; a=getNewlyPressedKeys();
                // This keeps the six-frame slide from being cut short.
                if(scrollOffset!=0) a=0; // ignore keys while animating
                if(a!=0) { blinkTick=0; needsRedraw=true; }
                // Up or left moves the cursor; the vertical list stops at the first row without
                // animating.
                if((a&(UP_PRESSED|LEFT_PRESSED))!=0) {
                    selectedTrack--;
                    if(selectedTrack<0&&menuState==0) selectedTrack=0; else scrollOffset=-6; 
                 } if((a&(RIGHT_PRESSED|DOWN_PRESSED))!=0) {
                    // Down or right moves the cursor; the vertical list stops at the last row.
                    selectedTrack++; if(selectedTrack>
                        trackCount-1&&menuState==0) selectedTrack=trackCount-1; else
                    scrollOffset=6;
                } selectedTrack=(selectedTrack+trackCount)%trackCount; 
                // Fire picks the entry unless it is locked; the left label then flashes for four
                // frames.
                if(!cont) { if(hasHint&&(a&FIRE_PRESSED)!=0&&!trackLocked[selectedTrack]) {
                        cont=true; result=trackIds[selectedTrack];
                        flashTicks=4; flashKind=1;
                    } if(hasSecondHint&&(a&GAME_A_PRESSED)!=0) {
                        // GAME_A backs out with -1 when the right label is enabled.
                        cont=true; result=-1; flashTicks=4; flashKind=2;
                        // Backing out makes the menu slide out before returning, unless the flag
                        // is -1.
                        if(lastInputFlag!=-1) lastInputFlag=1;
                    }
                } if(timedRace&&timedDeadline<currentTime()) {
                    // A timed message closes itself with -1 at its deadline.
                    cont = true; result = -1; flashTicks = 1; flashKind = 1; // time limit reached
                } // end if
                // Link events finish the menu with 1 on success or -1 on failure; mode 4 returns
                // the track id the host sent.
                if(!cont) { // wait for a Bluetooth event instead of a key
                    switch(inputMode) {
                        case 1: if(link.isServerStarted()) { if(link.isConnected()) result=
                            1; else result=-1; cont=true; } break;
                        case 2: if(link.isInquiryDone()) { if(link.hasDevices()) result=
                            1; else result=-1; cont=true; } break;
                        case 3: if(link.isClientDone()) { if(link.isClientConnected()) result=
                            1; else result=-1; cont=true; } break;
                        case 4: if(pollReply()) { result=pendingValue; cont=true;
                            } break;
                        default: break;
                    } // end switch
                } if(cont&&(scrollPos>=titleHeight||lastInputFlag<=0)) { screenState=oldState; return result; }
                // Music track 3 restarts when nothing is playing.
                if(soundPlayer!=null&&soundPlayer.playingIndex()==-1)
                    soundPlayer.play(3);
                // A pause in a menu only drops keys pressed while the screen was hidden.
                if(pauseRequested) { pauseRequested=false;
                    clearKeys();
                } // end if
            }
        } // end selectRow()

        /**
         * The limit is a duration here; selectRow turns it into an absolute time.
         */
        void setTimedRace(long limitMillis) { timedRace=true; timedDeadline=limitMillis; } // end setTimedRace()

        void addMenuItem(String label, int id) { addTrackEntry(label, null, id, false); } // end addMenuItem()
        
        void addTrackItem(String label, Image icon, int id, boolean locked) {
            addTrackEntry(label, icon, id, locked);
        } // end addTrackItem()
        
        void addTrackEntry(String label, Image icon, int id, boolean locked) {
            // Entries past the 32 allocated are silently dropped.
            if(trackCount<trackNames.length) {
                trackNames[trackCount]=label; trackIcons[trackCount]=icon;
                trackIds[trackCount]=id; trackLocked[trackCount]=locked;
                // hasIcons notes that at least one entry has an icon.
                trackCount++; if(icon!=null) hasIcons=true;
            } // end if
        } // end addTrackEntry()
        
        // start a new menu with the given title and default settings
        void beginMenu(String text) {
            // Entry arrays are allocated once and reused by every menu.
            if(trackNames==null) {
                trackNames=new String[32]; trackIds=new int[32];
                trackIcons=new Image[32]; trackLocked=new boolean[32];
            }
            // Defaults: left label selects, right label goes back.
            hasHint=true; selectHint=textStrings.selectLabel;
            hasSecondHint=true; selectHint2=textStrings.backLabel;
            // The menu starts slid out by titleHeight, so selectRow slides it in unless introFlag
            // is cleared.
            scrollPos=titleHeight; flashTicks=0; flashKind=0; showCarPreview=0; messageVisible=0;
            trackCount=0; menuState=0; menuVisible=1; selectedIndex=0; introFlag=1; lastInputFlag=1;
            listMode=1; timedRace=false; inputMode=0; active=true;
            titleLine=text; titleSecondLine=null;
            // split a title that does not fit on one line
            if(text!=null&&super.mediumFont.stringWidth(text)>=super.screenWidth) {
                // A title too wide for one line is split into its first two laid-out rows; this
                // reuses the shared layout buffers, so text laid out earlier keeps its rows only
                // when the title fits.
                layoutText(0, 0, super.screenWidth-1, super.screenHeight, text, true);
                titleLine=rowTexts[0]; titleSecondLine=rowTexts[1];
            }
            hasIcons=false;
        } // end beginMenu()
        
        // draw the laid-out text rows with a scroll bar, scroll with up and down keys
        void drawHighlight(Graphics g, int color, int anchor) {
            // Text starts at the layout box top plus the offset that centres it vertically.
            int y=textTop+rowOffset;
            // Nothing is drawn while the menu is sliding.
            if(scrollPos!=0) return;
            for(int i=0; i<visibleRows; i++) {
                int rowAnchor=4, x=0, rowColor=color;
                // Score pages alternate left-aligned black rows (names) with right-aligned grey
                // rows (times).
                if(highlightRows) {
                    rowAnchor=0; x=12; rowColor=0xFF000000;
                    if((firstRow+i)%2==1) { rowColor=0xFF777777; rowAnchor=8; }
                }
                drawText(g, x, y+1, rowTexts[firstRow+i], rowColor, rowAnchor|anchor);
                y+=super.mediumFontHeight;
            }
            // The bar length and position follow the visible share of all rows, e.g. span 100, 20
            // rows, 5 visible from row 10 gives a bar from 50 to 75.
            scrollTicks++;
            if(totalRows>visibleRows) {
                int span=textBottom-textTop;
                int barStart=span*firstRow/totalRows;
                int barEnd=span*(firstRow+visibleRows)/totalRows;
                g.setColor(color);
                g.fillRect(textRight+2, textTop+barStart, 2, barEnd-barStart);
            }
            // Held keys, not new presses, so scrolling moves one row per frame while a key is
            // down.
            int keys=getKeyMask();
            if((keys&UP_PRESSED)!=0&&firstRow>0) firstRow--;
            if((keys&DOWN_PRESSED)!=0&&firstRow<totalRows-visibleRows) firstRow++;
        } // end drawHighlight()
        
        // break text into rows for the given box, returns the number of hidden rows
        int layoutText(int left, int top, int right, int bottom, String text, boolean wrap) {
            // Resets the box and the 128-row buffers and wraps text until nextLineBreak reports
            // the end.
            highlightRows=false;
            textLeft=left; textTop=top; textRight=right; textBottom=bottom;
            rowTexts=new String[128]; rowWidths=new int[128]; rowBreaks=new int[128];
            int width=textRight-textLeft;
            // visibleRows is the box height in whole text rows, capped below by the row count.
            visibleRows=(textBottom-textTop)/super.mediumFontHeight;
            totalRows=0;
            int next;
            // Each call stores one row and returns where the rest of the text starts; -1 (or 0)
            // ends the loop.
            for(; (next=nextLineBreak(text, width))>0; text=text.substring(next)) {}
            if(visibleRows>totalRows) visibleRows=totalRows;
            firstRow=0;
            // Leftover height is split above and below so the rows sit centred.
            rowOffset=(textBottom-textTop-visibleRows*super.mediumFontHeight)/2;
            // Rows that do not fit; drawHighlight lets the user scroll to them.
            return totalRows-visibleRows;
        } // end layoutText()
        
        // store the next row of text, returns where the rest starts or -1 at the end
        int nextLineBreak(String text, int maxWidth) {
            // Scans to each separator: space, hyphen, '|', newline or the end of the string.
            int i=0, lastBreak=-1, lastWidth=0;
            while(true) {
                char c;
                // '\0' stands for the end of the text.
                if(i>=text.length()) c='\0'; else c=text.charAt(i);
                if(c==' '||c=='\0'||c=='|'||c=='-'||c=='\n') {
                    String part=text.substring(0, i);
                    int partWidth=super.mediumFont.stringWidth(part);
                    // When the text up to this separator is too wide, the row ends at the last
                    // separator that fitted, which stays at the start of the next row.
                    if(partWidth>maxWidth) {
                        // A word wider than the box with no earlier separator is cut character by
                        // character until it fits.
                        if(lastBreak==-1) { // no break yet: cut the word
                            lastBreak=i;
                            do {
                                lastWidth=super.mediumFont.stringWidth(part.substring(0, lastBreak));
                                lastBreak--;
                            } while(lastWidth>maxWidth);
                        }
                        rowTexts[totalRows]=text.substring(0, lastBreak);
                        rowBreaks[totalRows]=lastBreak;
                        rowWidths[totalRows]=lastWidth;
                        totalRows++;
                        return lastBreak;
                    }
                    // '|' and newline force a row break and are consumed, so "||" gives an empty
                    // row between paragraphs.
                    if(c=='\0'||c=='|'||c=='\n') {
                        if(totalRows<128) {
                            rowTexts[totalRows]=text.substring(0, i);
                            rowBreaks[totalRows]=i;
                            rowWidths[totalRows]=partWidth;
                            totalRows++;
                        }
                        // -1 marks the last row.
                        if(c=='\0') return -1;
                        return i+1;
                    }
                    // Remembers the last place a row could end.
                    lastBreak=i; lastWidth=partWidth;
                }
                i++;
            }
        } // end nextLineBreak()
        
        // show a text page; closes itself after timeout if given
        void showMessage(String title, String text, long timeout, int buttons) {
            // Small screens skip the border images in the text box.
            if(super.screenHeight<150) {
                layoutText(10, titleUpImage.getHeight()+2+4, super.screenWidth-5,
                    super.screenHeight-titleDownImage.getHeight()-3-4, text, true);
            } else {
                layoutText(10, titleUpImage.getHeight()+2+borderImages[0].getHeight()+4, super.screenWidth-5,
                    super.screenHeight-titleDownImage.getHeight()-3-borderImages[0].getHeight()-4, text, true);
            }
            // One empty entry turns the text page into a menu that selectRow can run.
            beginMenu(title); addMenuItem("", 0);
            // buttons 0 hides the left label; otherwise it reads OK and the right label is blank,
            // though GAME_A still closes the page.
            if(buttons==0) hasHint=false;
            else { selectHint=textStrings.okLabel; selectHint2=""; }
            messageVisible=1;
            // A positive timeout closes the page by itself.
            if(timeout>0) setTimedRace(timeout);
            selectRow(0);
        } // end showMessage()

        // best-time table for one track, with an option to clear all tables
        void showScores(int screen) {
            // The track comes from lastMenuIndex, set by refreshMenu.
            String t1="";
            for(int i=0; i<5; i++) {
                t1=t1+""+(i+1)+". "+saveData.names[i][lastMenuIndex]+"|"+formatTime(
                    saveData.scores[i][lastMenuIndex]);
                // Each driver takes two rows, "n. name" then the time, which highlightRows draws
                // in alternating styles.
                if(i<4) t1=t1+"|";
            }
            int format;
            // The loop shows the page again after a declined clear.
            do { layoutText(10, titleUpImage.getHeight()+2+borderImages[0].getHeight()+4, super.screenWidth-5,
                super.screenHeight-titleDownImage.getHeight()-3-borderImages[0].getHeight()-4,
                t1, true);
                beginMenu(textStrings.bestDriversLabel); addMenuItem("", 0);
                // The left label becomes the clear action.
                selectHint=textStrings.clearTitle; messageVisible=1; highlightRows=true;
                format = selectRow(0);
                // Id 0 is the left label; clearing wipes every track's table, confirms and leaves
                // the scores page.
                if(format==0) {
                    if(askYesNo(textStrings.clearLabel)) {
                        saveData.initTables();
                        showMessage(textStrings.clearLabel, textStrings.highscoreClearedMessage, 0L, 1);
                        return;
                    } // end if
                }
            } while(format!=-1);
        } // end showScores()
        
        // pick a track and show its best times
        void refreshMenu() {
            lastMenuIndex=0;
            // The track picker reopens after each scores page, starting on the last track viewed,
            // until it is cancelled.
            while(true) { lastMenuIndex=showMenuRows(lastMenuIndex, false); if(lastMenuIndex==-1) return; showScores(lastMenuIndex); }
        } // end refreshMenu()
        
        // yes/no question, true on yes
        boolean askYesNo(String label) { beginMenu(label); addMenuItem(textStrings.yesLabel, 0);
        // Yes has id 0 and No id -1; the cursor starts on No, and both No and back return false.
        addMenuItem(textStrings.noLabel, -1); return selectRow(-1)!=-1;
        } // end askYesNo()
        
        // multiplayer status page, waits on the given Bluetooth event
        int showTextMenu(String text, int scrollFlags) {
            // The page fills the space between header and footer.
            layoutText(2, titleHeight+2, super.screenWidth-5,
                super.screenHeight-titleHeight-3, text, true);
            beginMenu(textStrings.multiplayerLabel); addMenuItem("", 1);
            // No left label, so only the link event set in inputMode or the back key ends the
            // page.
            hasHint=false; messageVisible=1; inputMode=scrollFlags;
            return selectRow(0);
        } // end showTextMenu()
        
        // choose host or join and run multiplayer sessions
        void hostOrJoin() { 
            // Loops back to the role menu after each session; hostOrJoin returns only when that
            // menu is cancelled.
            int a;
            do {
                int role = chooseRole(); if(role==-1) return;
                // A new link is made for each attempt and closed after it.
                link=new BluetoothLink(this); isHost=role==0;
                // The short sleep gives the last packets time to go out before the streams close.
                a=selectOpponent(); sleep(500); link.closeStreams();
                link=null;
            } while(a!=1); 
        } // end hostOrJoin()
        
        // connect to the peer and race until aborted
        int selectOpponent() {
            int a;
            if(isHost) {
                // The host waits until its server is up and reports whether a client connected.
                link.startServer();
                if(showTextMenu(textStrings.connectingMessage, 1)==-1) return -1;
            } else { link.stopWaiting();
                // The client first searches for devices, then the user picks one, then it
                // connects.
                if(showTextMenu(textStrings.searchingDeviceMessage, 2)==-1) return -1;
                a=pickDevice(link); if(a==-1) return -1;
                link.selectDevice(a);
                if(showTextMenu(textStrings.connectingMessage, 3)==-1) return -1;
            } do { drainPackets(); raceState.mode=2;
            // Races repeat until runRace returns -1.
            a=runRace(); } while(a!=-1);
            // A type 1 packet tells the peer this side is leaving.
            packetBuffer[0]=1; packetBuffer[1]=0; link.writePacket(packetBuffer, 2);
            // The menu assets return for the next menu.
            setScreen(2, 0); return a;
        } // end selectOpponent()
        
        /**
         * Returns true once any packet arrives; pendingValue is then a track index or -1.
         */
        boolean pollReply() {
            if(link.readPacket(packetBuffer)) {
                switch(packetBuffer[0]) {
                    case 2: pendingValue=packetBuffer[2];
                    // Only a type 2 packet with an index inside trackFiles is accepted.
                    if(pendingValue<0||pendingValue>=trackFiles.length) pendingValue=-1;
                    break; default: pendingValue =-1; break;
                }
                return true;
            }
            return false;
        } // end pollReply()
        
        // host picks the track and sends it; the client waits for it
        int pickSharedTrack() {
            // The client waits in a text page for the host's choice.
            if(!isHost) return showTextMenu(textStrings.waitingTrackMessage, 4);
            // The host sends its choice as type 2; a cancel sends -1, which the client also reads
            // as a cancel.
            int a=showMenuRows(0, false); packetBuffer[0]=2; packetBuffer[1]=1; packetBuffer[2]=(byte)a;
            link.writePacket(packetBuffer, 3); return a;
        } // end pickSharedTrack()
        
        // pick one of the found devices
        int pickDevice(BluetoothLink link) {
            // Device entries use their index in the link's list as id.
            beginMenu(textStrings.selectDeviceLabel);
            for(int i=0; i<link.deviceCount; i++) { addMenuItem(link.deviceNames[i], i);
            } return selectRow(0);
        } // end pickDevice()
        
        // championship menu
        int runTrackMenu(boolean onBackground) {
            // With onBackground true the saved championship resumes at once; later passes show the
            // championship menu.
            int a = 0;
            while(true) { setScreen(2, 0); if(onBackground) a=0; else {
                    beginMenu(textStrings.championshipLabel); addMenuItem(textStrings.nextRaceLabel, 0);
                    // The reset entry appears only when there is progress to reset.
                    if(saveData.hasProgress()) addMenuItem(textStrings.resetAllTitle, 1);
                    a=selectRow(a);
                } switch(a) {
                    case 0: { raceState.mode=0; int k;
                        // A race ending with -1 (abort or pause) leaves this menu with -1.
                        if(onBackground) k=startLocalRace(0); else k=runRace();
                        if(k==-1) return -1;
                        break; }
                    // After a confirmed reset the method returns -1 so the caller leaves this
                    // menu.
                    case 1: if(askYesNo(textStrings.resetAllLabel)) {
                        saveData.resetDefaults(); saveData.saveToStore();
                        showMessage(textStrings.resetAllLabel, textStrings.resetConfirmedMessage, 0L, 1);
                        return -1;
                    }
                    break;
                    // Back returns 1.
                    default: return 1;
                }
                // Resuming applies only to the first pass.
                onBackground=false;
            }
        } // end runTrackMenu()
        
        // time trial
        int runSinglePlayer(boolean allow) {
            raceState.mode=1;
            // allow resumes the saved time trial; otherwise a new race runs.
            if(allow) return startLocalRace(1);
            return runRace();
        } // end runSinglePlayer()
        
        // chooses role in multiplayer session
        int chooseRole() {
            beginMenu(textStrings.multiplayerLabel);
            // Create has id 0, which hostOrJoin treats as host.
            addMenuItem(textStrings.createGameLabel, 0);
            addMenuItem(textStrings.joinGameLabel, 1);
            return selectRow(0);
        } // end chooseRole()
        
        // game mode menu; resume starts the given mode directly
        void runGameMenu(boolean resume, int mode) {
            // resume starts mode directly once, skipping the menu.
            int a=0;
            while(true) {
                setScreen(2, 0);
                if(resume) a=mode; else {
                    beginMenu(textStrings.raceMenuLabel);
                    addMenuItem(textStrings.championshipTitle, 0);
                    addMenuItem(textStrings.timeTrialLabel, 1);
                    // Multiplayer is offered only when the Bluetooth API was found.
                    if(bluetoothAvailable) addMenuItem(textStrings.multiplayerTitle, 2);
                    a=selectRow(a);
                }
                switch(a) {
                    case 0: if(runTrackMenu(resume)==-1) return; break;
                    case 1: if(runSinglePlayer(resume)==-1) return; break;
                    // Multiplayer returns here after the role menu is cancelled.
                    case 2: hostOrJoin(); break;
                    default: return;
                }
                // Resuming applies only to the first pass.
                resume=false;
            }
        } // end runGameMenu()
        
        // language menu; a forced choice cannot be cancelled
        void selectLanguage(boolean forced) {
            int a;
            do {
                beginMenu(textStrings.languageLabel);
                for(int i=0; i<textStrings.languageCount; i++) addMenuItem(textStrings.languageNames[i], i);
                // A voluntary choice appears without sliding and returns without waiting for the
                // slide-out.
                if(!forced) { introFlag=0; lastInputFlag=0; }
                // No back label; a forced choice also loops until a language is picked.
                hasSecondHint=false;
                a=selectRow(0);
                if(!forced&&a==-1) return;
            } while(a==-1);
            // The choice is stored and the strings load at once.
            saveData.language=a;
            textStrings.loadLanguage(a);
        } // end selectLanguage()
        
        // options menu
        void runOptions() {
            // intro 1 lets only the first display slide in; the list is rebuilt each pass to show
            // current values.
            int a=0, intro=1;
            while(true) {
                beginMenu(textStrings.optionsTitle);
                // The sound entry appears only when a sound player is available.
                if(soundPlayer.available) {
                    switch(saveData.soundLevel) {
                        case 0: addMenuItem(textStrings.soundOffLabel, 0); break;
                        case 1: addMenuItem(textStrings.soundLowLabel, 0); break;
                        case 2: addMenuItem(textStrings.soundNormalLabel, 0); break;
                        case 3: addMenuItem(textStrings.soundLoudLabel, 0); break;
                        default: break;
                    }
                }
                if(saveData.vibrationOff==0) addMenuItem(textStrings.vibrationOnLabel, 1);
                else addMenuItem(textStrings.vibrationOffLabel, 1);
                if(saveData.landscape==0) addMenuItem(textStrings.landscapeOffLabel, 10);
                else addMenuItem(textStrings.landscapeOnLabel, 10);
                addMenuItem(textStrings.playerNameLabel, 9);
                if(textStrings.languageCount>1) addMenuItem(textStrings.languageLabel, 3);
                // Returns without waiting for the slide-out.
                introFlag=intro; lastInputFlag=0;
                // The cursor stays on the last changed entry.
                a=selectRow(a); intro=0;
                switch(a) {
                    // Back saves the settings and leaves.
                    case -1: saveData.saveToStore(); return;
                    case 0: // cycle the sound volume
                        // Volume cycles 0..3 and maps to 0, 33, 66 and 99.
                        saveData.soundLevel=(saveData.soundLevel+1)%4;
                        soundPlayer.setVolume(saveData.soundLevel*99/3);
                        soundPlayer.setEnabled(saveData.soundLevel!=0);
                        // Level 0 also disables and stops playback.
                        if(saveData.soundLevel==0) soundPlayer.stopSounds();
                        continue;
                    case 1:
                        if(saveData.vibrationOff==0) { saveData.vibrationOff=1; continue; }
                        // Turning vibration on vibrates once as feedback.
                        saveData.vibrationOff=0; vibrate(500);
                        continue;
                    case 3: selectLanguage(false); continue;
                    case 9:
                        // The name prompt allows up to 8 characters.
                        saveData.profileName=promptText(textStrings.playerNameTitle, saveData.profileName, 8);
                        // This profile name unlocks all tracks and cars.
                        if(saveData.profileName.equals("unlock")) saveData.unlockAll();
                        continue;
                    // Takes effect at the next race load, where setScreen(3) decides whether to
                    // draw rotated.
                    case 10: saveData.landscape=(saveData.landscape+1)%2; continue;
                    default: continue;
                }
            }
        } // end runOptions()
        
        /**
         * Draws footerText in white on a black strip one font line high at the top of the screen,
         * for screen state 7.
         */
        void drawFooter(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, super.screenWidth, super.mediumFontHeight);
            drawText(g, 0, 0, footerText, 0xFFFFFF, 0);
        } // end drawFooter()
   
        // offer to continue an interrupted race
        void continueMenu() {
            beginMenu(textStrings.continueTitle);
            // Entry ids equal the mode numbers, so the choice goes straight to runGameMenu as the
            // mode to resume.
            if(saveData.savedRaces[0]!=0) addMenuItem(textStrings.championshipTitle, 0);
            if(saveData.savedRaces[1]!=0) addMenuItem(textStrings.timeTrialLabel, 1);
            // Back does nothing.
            int a=selectRow(0); if(a!=-1) runGameMenu(true, a);
        } // end continueMenu()
        
        // draw intro screen with sliding images and their reflections
        void drawTitleScroll(Graphics g) {
            // The gradient is tiled across the middle; any space above and below it is filled
            // grey.
            int x, y=(super.screenHeight-gradientImage.getHeight())/2;
            for(x=0; x<super.screenWidth; x+=gradientImage.getWidth())
                g.drawImage(gradientImage, x, y, 0); if(y>0) {
                g.setColor(0xFFD7D7D7);
                g.fillRect(0, 0, super.screenWidth, y);
                g.fillRect(0, super.screenHeight-y-1, super.screenWidth,
                y+1);
            } for(x=0; x<5; x++) {
                g.drawImage(titleImages[x], titleX[x], super.screenHeight/2+10+titleOffsets[x], 0);
                drawFlag(g, titleImagesAlt[x], titleX[x], super.screenHeight/
                    2+10-titleOffsets[x]-titleImagesAlt[x].getHeight(), super.screenHeight/2+
                    10);
            } if(titleCurtain>0) { g.setColor(0xFF000000);
                // The black bars cover that many pixels from the top and bottom edges.
                g.fillRect(0, 0, super.screenWidth, titleCurtain);
                g.fillRect(0, super.screenHeight-titleCurtain, super.screenWidth,
                    titleCurtain);
            } if(titleDone) drawText(g, 5, super.screenHeight-super.mediumFontHeight-5, 
            textStrings.loadingMessage, 0xFF000000, 0);
        } // end drawTitleScroll()
        
        // pale, vertically flipped copy of an image for reflections
        Image tintImage(Image image) {
            // Returns a new image; the source is left as is.
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(),
            image.getHeight()); for(int i = 0; i < pixels.length; i++) {
                int alpha = (pixels[i] >> 24) & 0xFF, red = (pixels[i] >> 16) & 0xFF, green = (pixels[i] >> 8) &
                    0xFF, blue = (pixels[i] >> 0) & 0xFF;
                // Each colour channel becomes c/3+119, lifting it into 119..204, e.g. 255 gives
                // 204 and 0 gives 119; alpha is kept.
                pixels[i] = (alpha << 24) | ((red / 3 + 119) << 16) | ((green / 3 + 119) << 8) |
                    ((blue / 3 + 119) << 0);
            } int i = image.getHeight() - 1;
            // Swaps rows from the outside in to flip the image upside down; the middle row of an
            // odd height stays.
            for(int j = 0; i>j;j++, i--) {
                int temp, rowStart1=j*image.getWidth(), rowStart2=i*image.getWidth();
                // rowStart1 and rowStart2 walk along the two rows being swapped.
                for(int k=0; k<image.getWidth(); k++) { temp=pixels[rowStart1]; pixels[rowStart1]=pixels[rowStart2];
                pixels[rowStart2++]=temp; rowStart1++;
                }
            } return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
        } // end tintImage()
        
        // load intro image and place it off screen so it can slide in with rising speed
        void loadTitleImage(int index, String filename, boolean reversed, int offsetX, int offsetY) {
            // Keeps the image and its tinted, flipped copy for the reflection.
            titleImages[index]=GameScreen.loadImage(filename);
            titleImagesAlt[index]=tintImage(titleImages[index]);
            titleSpeed[index]=1;
            // The resting position is centred plus offsetX.
            titleX[index]=(super.screenWidth-titleImages[index].getWidth())/2+offsetX;
            // Image 0 sits its own height above the mirror line; the others are centred vertically
            // on image 0's height, then moved by offsetY.
            titleOffsets[index]=-titleImages[index].getHeight();
            if(index>0) { titleOffsets[index]=-titleImages[0].getHeight()+(
                titleImages[0].getHeight()-titleImages[index].getHeight())/2; } // end if
            titleOffsets[index]+=offsetY;
            // Walks the image off screen with growing steps of 2, 3, 4, ...; sliding back with
            // steps that shrink from the final speed brings it to within a pixel of the resting
            // position.
            while(titleX[index] < super.screenWidth+40 && titleX[index] > -titleImages[index].getWidth()-40) {
                titleSpeed[index]++;
                if(reversed) titleX[index]+=titleSpeed[index]; else titleX[index]-=titleSpeed[index];
            } // end while
        } // end loadTitleImage()
        
        // slide images in, decelerating
        void animateTitleIn(int next, int current) {
            // current moves left and next moves right, each step one smaller than the last, until
            // both speeds reach 0.
            boolean completed; do { completed=true; if(current!=-1&&titleSpeed[current]>0)
                { titleX[current]-=titleSpeed[current];
                    titleSpeed[current]--;
                    completed = false;
                } // end if
                if(next!=-1&&titleSpeed[next]>0) { titleX[next]+=titleSpeed[next];
                    titleSpeed[next]--;
                    completed=false;
                } // end if
                // One frame per step.
                showFrame();
            } while(!completed); 
        } // end animateTitleIn()
        
        // slide images out, accelerating
        void animateTitleOut(int next, int current) {
            // next leaves to the left and current to the right, each step one larger, until both
            // are past the edge plus 40 px.
            boolean completed; do {
                completed=true;
                if(next!=-1&&titleX[next] > -titleImages[next].getWidth()-40) {
                    titleX[next]-=titleSpeed[next]; titleSpeed[next]++; completed=false;
                } // end if
                if(current!=-1&&titleX[current]<super.screenWidth+40) { titleX[current]+=
                    titleSpeed[current]; titleSpeed[current]++;
                    completed=false; 
                } // end if
                showFrame();
            } while(!completed); 
        } // end animateTitleOut()
        
        // keep redrawing for the given time
        void waitMillis(long time) { time+=currentTime();
        // Keeps drawing frames until the time is up.
        while(currentTime()<time) showFrame(); } // end waitMillis()
        
        // open the black curtain
        void fadeCurtain() {
            while(titleCurtain>0) { titleCurtain -=super.screenHeight/24;
            // Opens by a 24th of the screen height per frame, about a dozen frames from half
            // height.
            showFrame(); }
            // Ends at exactly 0 in case the last step overshot.
            titleCurtain = 0;
        } // end fadeCurtain()
        
        // play the intro sequence
        void loadTitle() {
            // Nothing is drawn until the images are ready.
            screenState = -1; gradientImage =
            GameScreen.loadImage("/title/gradient.png");
            // Five intro images in fixed slots: 0 icon, 1 large logo, 2 title text, 3 logo sliding
            // from the other side, 4 splash logo.
            titleImages=new Image[5]; titleImagesAlt=new Image[5];
            titleX=new int[5]; titleOffsets=new int[5]; titleSpeed=new int[5];
            // The curtain starts fully closed, half the screen from each edge.
            titleCurtain=super.screenHeight/2+1; loadTitleImage(0, "/title/rpc_icon.png",
                false, 0, 0); loadTitleImage(1, "/title/title_pc_large.png",
                false, 0, 0);
            loadTitleImage(2, "/title/title_text.png", false, -20, 0);
            loadTitleImage(3,"/title/title_pc.png",true,40,20);
            loadTitleImage(4, "/logo.png", false, 0, 0);
            // From here on showFrame draws the intro.
            screenState=8; fadeCurtain();
            // Splash logo in, held 1.5 s, out; then icon and large logo in.
            animateTitleIn(4, -1);
            waitMillis(1500);
            // Each out/in pair runs one after the other, not at the same time.
            animateTitleOut(-1, 4); animateTitleIn(0, -1);
            animateTitleIn(1, -1);
            waitMillis(1000); animateTitleOut(-1, 1); animateTitleIn(2, 3);
            waitMillis(1000); animateTitleOut(2, 3);
            // The loading text appears for the last slide-out; afterwards all intro images are
            // dropped.
            titleDone=true; animateTitleOut(-1, 0); screenState=-1; gradientImage=null;
            titleImages=null; titleImagesAlt=null; titleX=null; titleOffsets=null;
            titleSpeed=null;
        } // end loadTitle()
        
        // set up rotated offscreen drawing
        void initOffscreen() {
            // The offscreen image is portrait-shaped with width and height swapped, drawn to the
            // screen rotated by 270 degrees.
            offscreenImage=GameScreen.createImage(super.screenHeight, super.screenWidth);
            offscreenSprite=new Sprite(offscreenImage); 
            offscreenSprite.setTransform(Sprite.TRANS_ROT270);
            // The reference pixel places the rotated image so it covers the screen from the
            // top-left.
            offscreenSprite.setRefPixelPosition(0, super.screenHeight-1);
            // From here on game code draws in the swapped, landscape coordinates.
            super.screenWidth=getHeight(); super.screenHeight=getWidth();
        } // end initOffscreen()
        
        void disposeOffscreen() {
            // Drops the rotated buffer and returns to the canvas's own size.
            offscreenImage=null;offscreenSprite=null;System.gc();
            super.screenWidth=getWidth(); super.screenHeight=getHeight();
        } // end disposeOffscreen()
        
        // draw the current screen state and show it
        void showFrame() {
            Graphics g;
            // Screen size is taken again every frame, swapped while the offscreen image exists.
            if(offscreenImage!=null) { // rotated mode draws offscreen
                super.screenWidth=getHeight(); super.screenHeight=getWidth();
                g=offscreenImage.getGraphics();
            } else { g=getGraphics();
                super.screenWidth=getWidth(); super.screenHeight=getHeight();
            }
            // Draws whatever screenState selects; -1 and unknown values draw nothing.
            switch(screenState) {
                case 1: drawLoading(g); break;
                case 2: drawMenu(g); break;
                case 3: drawRace(g); break;
                case 4: drawList(g); break;
                case 5: drawLoadingTitle(g); break;
                case 6: drawOverlay(g); break;
                case 7: drawFooter(g); break;
                case 8: drawTitleScroll(g); break;
                default: break;
            } if(offscreenImage!=null) offscreenSprite.paint(getGraphics());
            // In rotated mode the offscreen image was painted to the canvas just before this; then
            // fps is measured and the frame rate limited.
            flushGraphics();
            updateFps(); waitFrame();
        } // end showFrame()

        // draw splash screen
        void drawLoading(Graphics g) {
            int x,y;
            // The logo and a line of text are centred together.
            int h=loadingImage.getHeight();
            x=(super.screenWidth-loadingImage.getWidth())/2;
            y=(super.screenHeight-(loadingImage.getHeight()+super.mediumFont.getHeight()))/2;
            // Mode 0 redraws the logo line by line, each line shifted by a random -15..14 times
            // loadingStep/2, so loadingStep 0 gives a steady logo.
            if(loadingMode==0) { // logo with jittering scanlines
                g.setColor(0xFFFFFF); g.fillRect(0, 0, super.screenWidth, super.screenHeight);
                for(int i=y; i<y+h; i++) {
                    int offset=(randomPositive()%30-15)*loadingStep/2;
                        g.setClip(0, i, super.screenWidth,
                    1); g.drawImage(loadingImage, x+offset, y, 0);
                } // end for
                // Restores the full clip.
                g.setClip(0, 0, super.screenWidth, super.screenHeight);

            }
            else { // type out the text below the logo
                g.setColor(0);
                x=(super.screenWidth-super.mediumFont.stringWidth(loadingText))/2;
                // Mode 1 shows the first loadingStep characters of loadingText under the logo.
                g.drawSubstring(loadingText, 0, loadingStep, x, y+h+2, Graphics.TOP|Graphics.LEFT);
            } // end if

        } // end drawLoading()

        // game thread: intro, setup and main menu loop
        public void run() {
            // a keeps the main menu cursor between passes.
            int a=0;
            // Starts the frame timer and makes this canvas visible before loading anything.
            markFrameStart(); super.display.setCurrent(this);
            // Language 0 loads first so SaveData can take its default player label before the
            // saved language is known.
            loadFonts(); textStrings=new GameStrings();
            textStrings.loadLanguage(0);
            saveData=new SaveData(textStrings.playerLabel);
            textStrings.loadLanguage(saveData.language);
            // The intro plays first, then the shared assets and the menu assets load.
            loadTitle(); setScreen(1, -1); setScreen(2, 0);
            // A first start (language -1) must pick a language when more than one exists; with one
            // language it is fixed at 0.
            if(textStrings.languageCount>1) {
                if(saveData.language==-1) selectLanguage(true);
            } else saveData.language=0;
            // ask whether to enable sound
            beginMenu(textStrings.soundPrompt);
            // Yes has id 1 and is the default; No has id 0; there is no back label.
            addMenuItem(textStrings.yesLabel, 1);
            addMenuItem(textStrings.noLabel, 0);
            hasSecondHint=false;
            int sound = selectRow(1);
            // Choosing sound with a stored level of 0 sets the loudest level.
            if(sound==1&&saveData.soundLevel==0) saveData.soundLevel=3;
            // After both lines the player is a SoundBank for yes and a plain StateNode for no.
            if(soundPlayer==null||sound==1) soundPlayer=new SoundBank();
            if(soundPlayer==null||sound==0) soundPlayer=new StateNode();
            // The sound set is loaded and the volume applied before music starts.
            soundPlayer.setEnabled(sound==1); soundPlayer.loadSounds(0);
            soundPlayer.setVolume(saveData.soundLevel*99/3);
            // Keys pressed during start-up are dropped.
            soundPlayer.play(3); clearKeys();
            while(true) {
                setScreen(2, 0);
                beginMenu(textStrings.mainMenuTitle);
                // Continue appears first, with the cursor on it, only when a race is saved.
                if(saveData.savedRaces[0]!=0||saveData.savedRaces[1]!=0) {
                    addTrackItem(textStrings.continueLabel, continueIcon, 8, false);
                    a=8;
                }
                addTrackItem(textStrings.raceLabel, newIcon, 0, false);
                addTrackItem(textStrings.bestDriversTitle, cupImages[0], 3, false);
                addTrackItem(textStrings.optionsLabel, optionsIcon, 4, false);
                addTrackItem(textStrings.controlsLabel, helpIcon, 5, false);
                // The right label quits here instead of going back.
                selectHint2=textStrings.quitLabel;
                a=selectRow(a);
                switch(a) {
                    // Back quits the application.
                    case -1: soundPlayer.stopSounds(); super.midlet.quit(); continue;
                    case 0: runGameMenu(false, -1); continue;
                    case 3: refreshMenu(); continue;
                    case 4: runOptions(); continue;
                    case 5: {
                        // Help sections are joined with "||", which nextLineBreak turns into an
                        // empty row between them.
                        String s1=textStrings.helpTexts[0]+"||"+textStrings.helpTexts[1]+"||"+textStrings.helpTexts[2]+"||"+
                            textStrings.helpTexts[3]+"||"+textStrings.helpTexts[4]+"||"+textStrings.helpTexts[5];
                        // The Bluetooth help pages appear only when multiplayer is offered.
                        if(bluetoothAvailable) s1=s1+"||"+textStrings.helpTexts[6]+"||"+textStrings.helpTexts[7];
                        String s2=s1+"||"+textStrings.creditsText;
                        // The help page has no left label, so only back closes it.
                        showMessage(textStrings.controlsTitle, s2, 0L, 0);
                        continue;
                    }
                    case 8: continueMenu(); continue;
                    default: continue;
                }
            }
        } // end run()
    } // end RaceGame class
