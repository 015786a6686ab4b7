/*
 * Drives the player's bug through one scene: reset either puts it on the town map with a stage's
 * opening line or starts a level with a countdown and an empty blood gauge. update runs a phase
 * state machine on each call, and render draws by the same phase; both share posX/posY, phase,
 * moveDir and frame. In phases 0 and 1 held keys move the bug. In a level, pressing the key for
 * the shown digit near the target grows the gauge, and at 50 the bug enters phase 2: an automatic
 * sweep around the map with the mask off, ended by a skip key. Phase 3 pages a wrapped dialogue
 * two lines at a time and, when nextAfterDialog is set, hands control back to GameCanvas.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 主游戏场景类
 * 负责绘制吸血过程
 */
public final class VampireScene
{
	/*
	 * 几套对白
	 */
	private String[] messages =
	{
			// 第一关对白
			"我是一只嗜血的蚊子，而且只喜欢吃年轻女孩的血，那种感觉，是我无法用语言形容的。就连与女孩子周旋的那种快乐，使我沉浸在生死之间的快感中……." ,
			"看，果然不出我所料，那个女孩的裙子好短，又没穿丝袜。我正好下手！" ,
			// 第二关对白
			"开学了。穿短裙制服的女孩子，一定是很鲜嫩的…….",
			"图书馆里好像有女孩的味道，我仿佛已经闻到她血液的味道",
			// 第三关对白
			"天晚了。人们都回家了。我该去女孩房间看看了",
			"恩，就是这里，今天运气真好。遇到的都是嫩嫩的女孩。这吓我可以大饱口福了！",
			"卧室里好像还有人，那个味道….. "
	};

	/**
	 * Cap for bloodGauge; reaching it enters phase 2, and since the red bar is bloodGauge pixels
	 * wide it is at most 50 px.
	 */
	private final static int BUGMAXHP = 50;

	// 当前虫子位置
	public int posX, posY;

	/* Bug的状态:
	 * 0是正常的移动状态
	 * 1是吸血时的状态
	 * 2是X射线状态
	 * 3是对话状态
	 */
	public byte phase;

	// 方向
	public byte moveDir = 0;

	// 动画的帧计数
	private int frameTimer;

	// 当前虫子的帧
	private int frame;

	/*
	 * 对话结束后是否进入下一环节
	 */
	private boolean nextAfterDialog = false;

	// 剩余的时间
	private int timeLeft;

	// 倒计时的帧计数
	private int tickCounter;

	// 吸了多少血(最多50)
	private int bloodGauge;

	// 需要按下的数字
	private int digit;

	// 数字刷新计时
	private int digitTimer;
    
    /*
     * --------------特殊变量定义区-----------------
     */
    /*
     * 是否去掉黑色遮罩(进入X射线状态后)
     */
    public boolean maskOff= false;
    /*
     * 在吸取状态的时候是否在女孩附近
     */
    private boolean inArea = false;
    /*
     * 闪动的旗语
     */
    private Image[] flagFrames;
    /*
     * Bug的常量图片
     */
    private Image[][] bugImages;
    /*
     * 数字图集
     */
    private Image numbers;
    /*
     * 旋转操作缓存
     */
    public DirectGraphics directGraphics;
    /*
     * 用来闪烁按键引导的变量
     */
    private boolean blinkOn = true;
    /*
     * 吸血时的血量条
     */
    private Image hpBar;
    /*
     * 倒计时字符串缓存
     */
    public StringBuffer timeText = new StringBuffer();
    /*
     * 是否引导玩家跳过X射线状态
     */
    private boolean skipPrompt = false;
    /*
     * X射线状态的洞
     */
    private Image holeImage;
    
    /* 
     * --------------对话相关成员---------------------
     */
    
    // 是否在城市地图上
    private boolean onTownMap;
    // 文字行
    private String[] lines;
    // 当前页号(每页两行)
    private int pageIndex;
    // 对话框图片
    private Image diaImage;
    // 对话框左上角
    private int textX;
    // 对话框左上角
    private int textY;

	/**
	 * Every image is loaded here once; drawBug, render and drawDialog only index into these
	 * fields.
	 */
	public VampireScene()
	{
		/*
		 * 加载动画用的图集
		 */
	                                        
		flagFrames = new Image[2];
		flagFrames[0] = GameCanvas.loadImage("/fl0");
		flagFrames[1] = GameCanvas.loadImage("/fl1");

		numbers = GameCanvas.loadImage("/num");
		
		diaImage = GameCanvas.loadImage("/dia");
		
		hpBar = GameCanvas.loadImage("/hpc");
		
		holeImage = GameCanvas.loadImage("/hole");

		// Centres the dialogue box on the 128x160 screen, e.g. a 120x40 box gives textX
		// (128-120)>>1 = 4 and textY (160-40)>>1 = 60.
		textX = (128 - diaImage.getWidth()) >> 1;
		textY = (160 - diaImage.getHeight()) >> 1;

		bugImages = new Image[3][2];

		for (int t = 0; t < bugImages.length; t++)
		{
			for (int i = 0 ; i < bugImages[0].length; i++)
			{
				// The first index is the sprite set drawBug picks by direction (0 vertical, 1
				// horizontal, 2 diagonal) and the second is the animation frame 0 or 1.
				bugImages[t][i] = GameCanvas.loadImage("/bug" + t + i);
			}
		}
	}

	/**
	 * With townMap true, the bug is placed at 64,40 facing down and the stage's opening line is
	 * shown; otherwise the timer, position and gauge are set for play.
	 */
	public final void reset(boolean townMap)
	{
		this.maskOff = false;

		this.inArea = false;

		onTownMap = townMap;

		skipPrompt = false;

		if (onTownMap)
		{
			posX = 64;
			posY = 40;
			nextAfterDialog = false;
			moveDir = 1;
			
			// Stage 0 opens with messages[0], stage 1 with messages[2] and stage 2 with
			// messages[4], the first line of each stage's pair.
			int startIndex = 0;

			if (GameData.stage == 1)
			{
				startIndex = 2;
			}
			else if (GameData.stage == 2)
			{
				startIndex = 4;
			}

			// showMessage switches to phase 3; with nextAfterDialog false, closing this line just
			// returns to phase 0 on the map.
			this.showMessage(messages[startIndex]);
		}
		else
		{
			/**************************关卡数据*******************************/
			bloodGauge = 0;

			moveDir = 0;

			phase = 0;

			GameCanvas.instance.keyState.clear();

			switch (GameData.stage)
			{
				case 0:
					timeLeft = 600;

					posX = 123;

					posY = 136;

					nextAfterDialog = false;

					// Only stage 0 starts with a hint, so its level opens in phase 3 even though
					// phase was just set to 0.
					showMessage("提示:十字箭头表示需要叮咬的位置,马上赶过去,使用屏幕的按键进行吸血操作.注意,不要被手掌打到!");

					break;
				case 1:

					timeLeft = 540;

					posX = 121;

					posY = 62;

					break;
				case 2:

					// Later sub-stages get less time: subStage 0 gives 480, subStage 3 gives 300,
					// before the halving below.
					timeLeft = (8 - GameData.subStage) * 60;
					
					switch (GameData.subStage)
					{
						case 0:

							posX = 131;

							posY = 130;

							break;
						case 1:

							posX = 71;

							posY = 64;

							break;
						case 2:

							posX = 87;

							posY = 89;

							break;
						case 3:

							posX = 108;

							posY = 85;

							break;
					}

					break;
			}

			// Halves every stage's time, e.g. 600 becomes 300, which drawTimer shows as 5:00;
			// update takes one unit away every 21 calls.
			timeLeft >>= 1;
		}
	}

	private void drawBug(Graphics g, int x, int y)
	{
		directGraphics = DirectUtils.getDirectGraphics(g);

		// Only three sprite sets exist, so down, right and three diagonals come from flipping or
		// rotating them: up-left drawn plain, ROTATE_90 for down-left, FLIP_HORIZONTAL for
		// up-right and ROTATE_180 for down-right.
		switch (moveDir)
		{
			case 0:
				/* up		*/

				g.drawImage(bugImages[0][frame], x, y, Graphics.TOP | Graphics.LEFT);

				break;
			case 1:
				/* down 	*/

				directGraphics.drawImage(bugImages[0][frame], x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);

				break;
			case 2:
				/* left  	*/

				g.drawImage(bugImages[1][frame], x, y, Graphics.TOP | Graphics.LEFT);

				break;
			case 3:
				/* right 	*/

				directGraphics.drawImage(bugImages[1][frame], x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

				break;
			case 4:
				/* 左上 	*/

				g.drawImage(bugImages[2][frame], x, y, Graphics.TOP | Graphics.LEFT);

				break;
			case 5:
				/* 左下 	*/

				directGraphics.drawImage(bugImages[2][frame], x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);

				break;
			case 6:
				/* 右上 	*/

				directGraphics.drawImage(bugImages[2][frame], x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

				break;
			case 7:
				/* 右下  	*/

				directGraphics.drawImage(bugImages[2][frame], x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);

				break;
		}
	}

	public final void render(Graphics g)
	{
		// The bug's world position minus the camera gives its place on screen.
		int drawX = (posX - GameData.mapView.cameraX);

		int drawY = (posY - GameData.mapView.cameraY);
		
		// 18x18 is the sprite size that handleKeys also uses to keep the bug on the map.
		g.setClip(drawX, drawY, 18, 18);
		
		int clipX, clipY;
		
		switch (phase)
		{
			case 0:
				
			// Phases 0 and 1 share this drawing; phase 1 only marks that a correct key was just
			// pressed.
			case 1:
				
				this.drawBug(g, drawX, drawY);

				if (!onTownMap)
				{
					if (!this.maskOff)
					{
						/*
						 * 底层覆盖一层黑色
						 */
						clipX = drawX + 9 - 67;

						// The light window is 135x135 centred on the bug's middle (drawX + 9); a
						// bug drawn at 50,60 gives a window at -8,2.
						clipY = drawY + 9 - 67;
						
						g.setGrayScale(0);

						g.setClip(0, 0, 128, 160);

						// These four rectangles blacken the screen above, left of, right of and
						// below the window; a negative width or height just draws nothing.
						g.fillRect(0, 0, 128, clipY);

						g.fillRect(0, 0, clipX, 160);

						g.fillRect(clipX + 135, 0, 128 - (clipX + 135), 160);

						g.fillRect(0, clipY + 135, 128, 160 - (clipY + 135));

						g.setClip(clipX, clipY, 135, 135);

						// The hole image holds its frames side by side, so shifting left by 135 *
						// frame shows frame 0 or 1 through the window clip.
						g.drawImage(holeImage, clipX - 135 * frame, clipY, Graphics.TOP | Graphics.LEFT);
					}
					
					drawTimer(g);

					/*
					 * 血量槽
					 */
					clipX = 123 - hpBar.getWidth();

					// Places the gauge 5 px from the right edge and flush with the bottom.
					clipY = 160 - hpBar.getHeight();
					
					g.setClip(0, 0, 128, 160);

					g.drawImage(hpBar, clipX, clipY, Graphics.TOP | Graphics.LEFT);

					g.setColor(0xFF0000);

					// The fill starts 17,3 inside the bar image and its width is the gauge itself,
					// 0 to 50 px.
					g.fillRect(clipX + 17, clipY + 3, bloodGauge, 10);
					
					/**************************关卡数据和显示*******************************/
					if (inArea)
					{
						System.out.println("IsInArea");
						/*
						 * 在女孩旁边显示旗语
						 */
						g.setClip(0, 0, 128, 160);

						// The flag alternates between its two images as frame toggles.
						g.drawImage(flagFrames[frame % 2], 
								56, 5, Graphics.TOP | Graphics.LEFT);

						g.setClip(59, 8, 9, 9);

						// numbers is a vertical strip of 9 px cells, so the 9x9 clip plus an
						// upward shift of digit*9 shows one digit, e.g. digit 5 is drawn at y 8-45
						// = -37.
						g.drawImage(numbers, 59, 8 - digit * 9, Graphics.TOP | Graphics.LEFT);
					}
				}

				break;
			case 2:

				// maskOff is already true here, so the whole map shows with the bug and no
				// overlay.
				drawBug(g, drawX, drawY);
				
				/**************************关卡数据*******************************/
				if (skipPrompt)
				{
					/*
					 * X射线状态下的引导
					 */
					if (GameCanvas.tickCount % 4 == 0)
					{
						// Flips on calls where tickCount is a multiple of 4, so the skip prompt
						// blinks.
						blinkOn = !blinkOn;
					}

					if (blinkOn)
					{
						g.setClip(0, 0, 128, 160);

						GameCanvas.drawText(g, "按左键跳过", 64, 
							160 - GameCanvas.fontHeight, Graphics.HCENTER | Graphics.BASELINE, 0xFFEA06, 255);
					}
				}

				break;
			case 3:
				
				drawBug(g, drawX, drawY);

				drawDialog(g);

				break;
		}
	}

	private void drawTimer(Graphics g)
	{
		int clipX, clipY;

		// e.g. timeLeft 125 gives min 2 and sec 5, built below as "2:05"; 300 gives "5:00".
		int min = timeLeft / 60;

		int sec = timeLeft % 60;

		timeText.append(min);

		timeText.append(':');

		if (sec == 0)
		{
			timeText.append("00");
		}
		else
		{
			if (sec < 10)
			{
				timeText.append('0');

				timeText.append(sec);
			}
			else
			{
				timeText.append(sec);
			}
		}

		/*
		 * 倒计时
		 */
		char ch;

		// Each character takes a 9 px cell from x 5; the colon is drawn as white text and digits
		// are cut from the numbers strip at y 150.
		for (int i = 0; i < timeText.length(); i++)
		{
			if ((ch = timeText.charAt(i)) == ':')
			{
				g.setGrayScale(0xFF);

				g.setClip(5 + (i * 9), 160 - GameCanvas.fontHeight + 4, 9, GameCanvas.fontHeight);

				g.drawString(":", 5 + (i * 9) + 2, 160 - GameCanvas.fontHeight + 4, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				clipX = 5 + (i * 9);

				clipY = 150;

				g.setClip(clipX, clipY, 9, 9);

				g.drawImage(numbers, clipX, clipY - (ch - '0') * 9, Graphics.TOP | Graphics.LEFT);
			}
		}

		// timeText is a shared field reused on each call, so it is emptied before the next draw.
		timeText.delete(0, timeText.length());
	}

	public final void update()
	{
		switch (phase)
		{
			case 0:
				/*
				 * Normal
				 */
				
			case 1:
				/*
				 * Energy gather
				 */
				if (frameTimer++ >= 1)
				{
					// frameTimer goes 0, 1, so frame flips every second call, alternating 0 and 1.
					frameTimer = 0;

					frame = (frame + 1) % 2;
				}

				if (onTownMap)
				{
					/*
					 * 城市地图上检查关卡位置
					 */
					if (GameCanvas.isPressed(32768))
					{
						switch (GameData.stage)
						{
							case 0:
								// Stage 0 tests the bug's centre (pos + 9) inside the shop area,
								// while stages 1 and 2 test its top-left corner; outside the area
								// only a hint is shown and nextAfterDialog keeps its value.
								if (posX + 9 >= 81 && posY + 9 >= 122 && posX + 9 <= 115 && posY + 9 <= 140)
								{
									/*
									 * To continue
									 */
									showMessage("看，果然不出我所料，那个女孩的裙子好短，又没穿丝袜。我正好下手！");

									nextAfterDialog = true;

									// Returning here skips handleKeys for this call, so the new
									// dialogue starts before any movement is handled.
									return;
								}
								else
								{
									showMessage("还是先去超市转转，那里人多！");
								}
								break;
							case 1:
								if (posX >= 242 && posY >= 77 && posX <= 292 && posY <= 137)
								{
									/*
									 * To continue
									 */
									showMessage("图书馆里好像有女孩的味道，我仿佛已经闻到她血液的味道");

									nextAfterDialog = true;
								}
								else
								{
									showMessage("开学了。穿短裙制服的女孩子，一定是很鲜嫩的……." );
								}
								break;
							case 2:
								if (posX >= 124 && posY >= 37 && posX <= 154 && posY <= 87)
								{
									/*
									 * To continue
									 */
									showMessage("恩，就是这里，今天运气真好。遇到的都是嫩嫩的女孩。这下我可以大饱口福了！");

									nextAfterDialog = true;
								}
								else
								{
									showMessage("天晚了。人们都回家了。我该去女孩房间看看了");
								}
								break;
						}
					}
				}
				else
				{
					/*
					 * Normal模式下的刷新函数
					 */
					if (GameCanvas.isPressed(524288))
					{
						/*
						 * 按键时打开菜单
						 */
						GameCanvas.instance.openMenu(true);
					}

					// Recomputed on every call; render uses it to show the flag and digit, and the
					// digit input below only counts while it is true.
					this.inArea = GameData.mapView.checkTarget();

					// tickCounter counts 0 to 20, so one unit of time goes every 21 calls, and the
					// game ends when it reaches zero.
					if (phase < 2 && tickCounter++ >= 20)
					{
						tickCounter = 0;
						
						timeLeft--;

						if (timeLeft <= 0)
						{
							/**************************关卡数据*******************************/
							GameCanvas.instance.gameOver();
						}
					}

					if (inArea)
					{
						// Passing false only refreshes the digit when its own timer runs out.
						updateDigit(false);
						
						/*
						 * 检查与显示数字对应的按键
						 */
						if (GameCanvas.isPressed(1 << (digit + 1)))
						{
							phase = 1;
							
							// 吸血的时候增加血量
                            if (Runtime.getRuntime().totalMemory() < 6291456)
                            {
                                bloodGauge +=2;
                            }
							
							// A correct press forces a fresh digit at once, so from subStage 2 on
							// the player must react to a new number.
							updateDigit(true);

							if (bloodGauge >= BUGMAXHP)
							{
								bloodGauge = BUGMAXHP;

								/**************************关卡数据*******************************/
								phase = 2;

								/*
								 * 进入X射线状态
								 */
								this.maskOff = true;

								/*
								 * 调整向右
								 */
								this.moveDir = 3;

								// The sweep starts at x 64, a quarter of the map height, facing
								// right; phase 2 then moves right to backWidth-64, down to three
								// quarters, left back to 64 and up to a quarter, where it offers
								// the skip.
								posY = GameData.mapView.backHeight >> 2;

								posX = 64;
                                GameData.mapView.handState= 0;

								// Skips handleKeys, which would drop phase 2 while a direction is held.
								return;
							}
						}
					}
				}

				// Any held direction moves the bug and puts phase back to 0, so phase 1 lasts only
				// while no direction is held.
				this.handleKeys();

				break;
			case 2:
				
				/*
				 * X射线状态
				 */
				if (frameTimer++ >= 1)
				{
					frameTimer = 0;

					frame = (frame + 1) % 2;
				}

				/**************************关卡数据*******************************/
				if (skipPrompt)
				{
					// The bug can still be steered while the prompt shows; handleKeys leaves phase
					// at 2 because skipPrompt is true.
					this.handleKeys();
					/*
					 * 是否是跳过状态,跳过就直接过关
					 */
					if (GameCanvas.isPressed(262144) || 
							GameCanvas.isPressed(32768))
					{
						skipPrompt = false;	

						// In stage 2 each sub-stage, 0 to 3, ends with a line of text and advances
						// subStage; nextAfterDialog makes the end of that dialogue switch scenes.
						if (GameData.stage == 2)
						{
							// Each stage 2 sub-stage ends with a line and advances subStage; the
							// dialogue's end then changes scene or, at subStage 4, opens the menu.
							nextAfterDialog = true;

							if (GameData.subStage == 0)
							{
								showMessage("换个角度看看…….");

								GameData.subStage = 1;
							}
							else if (GameData.subStage == 1)
							{
								showMessage("卧室里好像还有人，那个味道…");

								GameData.subStage = 2;
							}
							else if (GameData.subStage == 2)
							{
								showMessage("换个角度看看…….");

								GameData.subStage = 3;
							}
							else if (GameData.subStage == 3)
							{
								showMessage("天晚了。今天吃的好饱。。。。该找个墙角休息了。");

								GameData.subStage = 4;
							}
						}
						else
						{
							// Stages 0 and 1 have no closing line and move straight to the next
							// level.
							GameCanvas.instance.nextLevel();

							break;
						}
					}

					break;
				}

				/*
				 * 游动的X射线
				 */
				switch (moveDir)
				{
					case 0:

						posY -= 5;

						// The up leg has no clamp; it only raises skipPrompt, which stops the
						// sweep from the next call on.
						if (posY <= GameData.mapView.backHeight >> 2)
						{
							skipPrompt = true;

							break;
						}

						break;
					case 1:

						posY += 5;

						if (posY >= (GameData.mapView.backHeight >> 2) * 3)
						{
							posY = (GameData.mapView.backHeight >> 2) * 3;

							/*
							 * 向左
							 */
							moveDir = 2;

							break;
						}

						break;
					case 2:

						/*
						 * 左侧移动
						 */
						posX -= 5;

						if (posX <= 64)
						{
							posX = 64;

							/*
							 * 向上
							 */
							moveDir = 0;

							break;
						}

						break;
					case 3:

						/*
						 * 右侧移动
						 */
						posX += 5;

						if (posX >= GameData.mapView.backWidth - 64)
						{
							posX = GameData.mapView.backWidth - 64;

							/*
							 * 向下
							 */
							moveDir = 1;

							break;
						}

						break;

				}

				break;
			case 3:
				/*
				 * 进入叙述状态
				 */
				if (frameTimer++ >= 1)
				{
					frameTimer = 0;

					frame = (frame + 1) % 2;
				}

			/*
			 * 停止状态 	
			 * 这个状态用来处理对话
			 */
				if (GameCanvas.isPressed(2048) || GameCanvas.isPressed(4096)
						|| GameCanvas.isPressed(8192) || GameCanvas.isPressed(32768)
						|| GameCanvas.isPressed(16384))
				{
					pageIndex++;

					// Each page holds two lines, so with 3 lines the first press shows page 1 and
					// the second makes 2<<1 = 4 >= 3 and ends the dialogue.
					if (pageIndex << 1 >= lines.length)
					{
						// 对话终了
						phase = 0;

						// Only a dialogue with nextAfterDialog set changes scene; the stage 0 hint
						// leaves it false and returns to phase 0.
						if (nextAfterDialog)
						{
							/*
							 * 对白之后切换场景
							 */
							if (GameData.stage == 2 && GameData.subStage == 4)
							{
								System.out.println("showMenu");

								// After the final stage 2 line (subStage 4) the menu opens instead
								// of a scene change.
								GameCanvas.instance.openMenu(false);

								break;
							}
							
							GameCanvas.instance.nextState = 3;

							GameCanvas.instance.setScene(0);
						}
					}
				}

				break;
		}
	}

	private void handleKeys()
	{
		int newDir = -1;

		// Diagonal pairs are tested before single keys so that, e.g., 2048 with 8192 gives
		// direction 4 rather than 0.
		if (GameCanvas.isHeld(8192) && GameCanvas.isHeld(2048))
		{
			newDir = 4;
		}
		else if (GameCanvas.isHeld(16384) && GameCanvas.isHeld(2048))
		{
			newDir = 6;
		}
		else if (GameCanvas.isHeld(8192) && GameCanvas.isHeld(4096))
		{
			newDir = 5;
		}
		else if (GameCanvas.isHeld(16384) && GameCanvas.isHeld(4096))
		{
			newDir = 7;
		}
		else if (GameCanvas.isHeld(2048))
		{
			newDir = 0;
		}
		else if (GameCanvas.isHeld(4096))
		{
			newDir = 1;
		}
		else if (GameCanvas.isHeld(8192))
		{
			newDir = 2;
		}
		else if (GameCanvas.isHeld(16384))
		{
			newDir = 3;
		}

		if (newDir != -1)
		{
			// During the skip prompt, moving must not leave phase 2.
			if (!skipPrompt)
			{
				phase = 0;
			}

			moveDir = (byte)newDir;

			switch (moveDir)
			{
                case 0:
                    
                	posY -= 5;
                    
                    break;
                case 1:
                    
                	posY += 5;
                    
                    break;
                case 2:
                    
                	posX -= 5;
                    
                    break;
                case 3:
                    
                	posX += 5;
                    
                    break;
                case 4:
                    
                    posX -= 5;
                    posY -= 5;
                    
                    break;
                case 5:
                    
                    posX -= 5;
                    posY += 5;
                    
                    break;
                case 6:
                    
                    posX += 5;
                    posY -= 5;
                    
                    break;
                case 7:
                    
                    posX += 5;
                    posY += 5;
                    
                    break;
            }
            
            // Clamps the bug to 0..backWidth-18 and 0..backHeight-18 so the whole 18 px sprite
            // stays on the map.
            if (posX < 0)
            {
            	posX = 0;
            }
            
            if (posY < 0)
            {
            	posY = 0;
            }
            
            if (posX > GameData.mapView.backWidth - 18)
            {
            	posX = GameData.mapView.backWidth - 18;
            }
            
            if (posY > GameData.mapView.backHeight - 18)
            {
            	posY = GameData.mapView.backHeight - 18;
            }
		}
	}

	private void updateDigit(boolean force)
	{
		// Before subStage 2 the digit stays 5 and digitTimer does not run.
		if (GameData.subStage < 2)
		{
			digit = 5;

			return;
		}

		/*
		 * 定时或强制刷新数字
		 */
		if (digitTimer++ > 10 || force)
		{
			digit = GameCanvas.random(0, 9);

			digitTimer = 0;
		}
	}

	/*
	 * 显示一段对话
	 */
	private void showMessage(String msg)
	{
		// Wraps the text at 60, returns to the first page and enters phase 3, where update turns
		// pages and render calls drawDialog.
		lines = GameCanvas.wrapText(msg, 60);

		pageIndex = 0;

		phase = 3;
	}

	/*
	 * 绘制对话框
	 */
	private void drawDialog(Graphics g)
	{
		g.setClip(textX, textY, diaImage.getWidth(), diaImage.getHeight());
        g.drawImage(diaImage, textX, textY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);

        for (int i = pageIndex << 1, y = 0; y < 2 && i < lines.length; i++, y++)
        {
            g.drawString(lines[i], textX + 5, textY + 2 + y * (GameCanvas.fontHeight - 2), Graphics.TOP | Graphics.LEFT);
        }
	}
}
