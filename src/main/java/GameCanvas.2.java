import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private Image screenImage;
	private static int counter = 0;
	private int animCounter = 0;
    public static int[] keyStates;

    private static int boardWidth = 117;
    private static int cellWidth2 = 24;
    private static int cellHeight2 = 24;

    private static int packedColor = (boardWidth << 24) + (cellWidth2 << 16) + (cellHeight2 << 8) + GameCanvas.blueBits;

    public static int hitCount = 0;
	private static boolean paused;
    private int[] buffer;
    private byte subState;
    private static boolean pendingFlag;
	public static Image iconImage;
	public static Image mainImage;
    private static Image cursorImage;

    private Image[] characterImages;
    private Image[] frameImages;
    private RecordStore recordStore;
    private boolean dirty;
    private boolean loaded;
    private boolean editing;

    private static Player data[];
    private int stepCount;
    private static Image mapBufferImage;
    private static Image menuImage;
    private static Graphics bufferGraphics, bufferGraphics2;

    public static String strings1[];
    public static String strings2[];
    private static byte gameState2;
    public static boolean attackHeld;
    private byte pendingState;

    private static Font textFont;

    private static int cjkCharWidth;

    private Thread gameThread;
    private static int frameDelay;

    static ResourceLoader mainPak;
    static ResourceLoader coPak;
    public static int screenWidth;
	public static int screenHeight;
    static Image focusImage;
    private Image backArrowImage;
    private Image arrowImage;
    private static Image fadeImage;
    private static Image titleImage;
    private static Image[] menuImages;
    private static Image anyKeyImage;
    static int currentMapId;
    private byte[][] groundLayer;
    private byte[][] tileFlags;
    public static byte[] levelData;
    private Image bufferImage;
    static Character player;
    private static int actorCount;
    private static int blockCount;
    private static Character[] actors;
    private static Enemy[] blocks;
    private static Effect[] effects;
    private byte blockSerial;
    private static int stageCounter;
    static int sceneTick;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private int healthMax;
    private int manaMax;
    public static int cameraY;
    private int dataPos;
    private int spriteSerial;
    private static int battleRound;
    private int menuIndex;
    private boolean isEnding;
    private static int screenProfile;
    private DialogBox dialogBox;
    private static int currentLevel;
    private static String[] messages2;
    private static int introSteps;
    private static int chapter;
    public static LabeledValue[] actors2;
    private static int dialogIndex;
    private static int dialogCount;
    private String[] levelFiles;
    private int[] levelKeys;
    private byte returnState;

    private int exitCode;

    private int lastX;
    private int lastY;

    private Image[] animImages;

    public GameCanvas() {
        setFullScreenMode(true);

        if (textFont.charWidth('\u4E2D') != 0) {
            textFont.charWidth('\u4E2D');
        }

        screenWidth = 320;
        screenHeight = 240;
        if (screenHeight == 182) {
            screenProfile = 1;
            screenHeight = 204;
        } else if (screenHeight == 144) {
            screenProfile = 0;
            screenHeight = 208;
        } else if (screenHeight == 220) {
            screenProfile = 2;
            screenHeight = 220;
        }
        animImages = new Image[5];
        for (int i = 0; i < animImages.length; ++i) {
            animImages[i] = loadImage("/anj" + i + ".png");
        }

        // Example: 320 * (240 >> 2) = 19200 entries.
        keyStates = new int[screenWidth * (screenHeight >> 2)];

        initMusic();

        loadMenu();
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }
        for (int i = 0; i < effects.length; ++i) {
            effects[i] = null;
        }
        for (int i = 0; i < blocks.length; ++i) {
            blocks[i] = null;
        }
        frameDelay = 20;

        loadScores();

        editing = false;

        RecordStore rs;
        byte[] ational;
        // A missing store or record falls back to position 0,0.
        try{
            rs = RecordStore.openRecordStore("level", false);
            ational = rs.getRecord(1);
            this.lastX = ational[0];
            this.lastY = ational[1];
            rs.closeRecordStore();
        }catch(Exception E){
            this.lastX = 0;
            this.lastY = 0;
        }

        gameThread = new Thread(this);
        gameThread.start();
    }

    private void initMusic(){
        data = new Player[5];
        try {
            if( data[0] == null ){
                data[0] = Manager.createPlayer(GameCanvas.class.getResourceAsStream("0.mid"), "audio/midi");
                data[0].realize();
            }
        } catch( Exception ex2 ) {}
        for( int i = 1; i < 5; i++ ) try{
            data[i] = Manager.createPlayer(GameCanvas.class.getResourceAsStream(i +".wav"),"audio/x-wav");
            data[i].realize();
        }catch( Exception ex2 ){}
        try{
            // A loop count of -1 makes track 0 repeat indefinitely.
            data[0].setLoopCount( -1 );
        }catch( Exception ex2 ){}
    }
    /**
     * Tracks only change when currentMapId is 1. Every player is stopped first, so only one sound
     * plays at a time.
     */
    private static void playTrack(int index ){
        if (currentMapId == 1) {
            switch( index ){
                case 1:
                    stopAllPlayers();
                    startPlayer( 1 );
                    break;
                case 0:
                    stopAllPlayers();
                    startPlayer( 0 );
                    return;
                default:
                    break;
            }
        }
    }
    private static void startPlayer( int index ){
        try{
            data[ index ].start();
        }catch( Exception e){
        }
    }

    private static void stopAllPlayers() {
        // Each stop has its own try, so a null or failed player does not keep the rest from
        // stopping.
        for( int i = 0; i < data.length; i++ ) try{
            data[i].stop();
        }catch( Exception e ){}
    }

    private void initScrollOffsets(){
    	buffer = new int[7];
    	for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = 320 + i * 5;
        }
    }

	protected final void hideNotify() {
		// Remembers the state to resume into unless the game is already in state 85, 82 or 80, or
		// is exiting. Sound is stopped in every case.
		if (gameState2 != 85 && gameState2 != 82 && gameState2 != 80 && exitCode == 0) {
            returnState = gameState2;
            gameState2 = 85;
        }
		stopAllPlayers();
	}

	private void loadSpriteTable() {
        levelData = mainPak.loadBytes("/spr.spr");
        // The entry count is a big-endian 16-bit value made from the first two bytes.
        strings1 = new String[((levelData[0] << 8) | ((short) levelData[1] & 0xFF))];
		strings2 = new String[strings1.length];
        String[] names = strings1;
        String[] values = strings2;
        String path = "/spr.sps";
		String text = null;
		if (mainPak != null) {
			text = mainPak.readText(path);
		}
		if (null == text) {
			text = coPak.readText(path);
		}
		// Entries are separated by '|' and alternate between the two tables
		int fieldIndex = 0;
		int fieldStart = 0;
		for (int pos = 0; pos < text.length(); ++pos) {
			if (text.charAt(pos) == '|') {
				if (fieldIndex % 2 == 0) {
					names[fieldIndex / 2] = new String(text.substring(fieldStart, pos));
				} else {
					values[fieldIndex / 2] = new String(text.substring(fieldStart, pos));
				}
				++fieldIndex;
				fieldStart = pos + 1;
			}
		}
	}

	public static Image loadImage(String fileName) {
        try {
            return Image.createImage(fileName);
        } catch (Exception e) {
        	System.out.println("Not find Image "+fileName);
            return null;
        }
    }

	private static void loadTitleScreen() {
		fadeImage = null;
        System.gc();

		// Load title screen images
		titleImage = loadImage("/title.png");
        anyKeyImage = loadImage("/anykey.png");

		// Play music track 0 when enabled
		if(currentMapId==1) startPlayer(0);
        gameState2 = 5;
	}
    /**
     * Deletes and recreates the store so the single record gets id 1, which the constructor reads
     * back. Positions are kept as one byte each, so only values from -128 to 127 survive.
     */
    private void saveLevel() {

        try{
            RecordStore.deleteRecordStore("level");
        }catch(Exception E){}

        try{
            RecordStore rs = RecordStore.openRecordStore("level", true);
            byte[] ational = new byte[2];

            ational[0] = (byte)lastX;
            ational[1] = (byte)lastY;

            rs.addRecord(ational, 0, ational.length);
            rs.closeRecordStore();
        }catch (Exception E) {

        }
    }
	private void loadMenu() {

		// Stop all sound
        stopAllPlayers();
        battleRound = 0;
		anyKeyImage = null;
		fadeImage = null;
        initScrollOffsets();
		System.gc();
		menuImages = new Image[8];

		menuImages[0] = loadImage("/menu0.png");
		menuImages[1] = loadImage("/menu8.png");
		menuImages[2] = loadImage("/menu9.png");
		menuImages[3] = loadImage("/menu1.png");
		menuImages[4] = loadImage("/menu2.png");
		menuImages[5] = loadImage("/menu3.png");
		menuImages[6] = loadImage("/menu4.png");
		menuImages[7] = loadImage("/menu5.png");

		// Shared images are loaded only once
		if(titleImage == null) titleImage = loadImage("/title.png");
		if(focusImage == null) focusImage = loadImage("/focus.png");
        if(backArrowImage == null) backArrowImage = loadImage("/fback.png");
        if(arrowImage == null) arrowImage = loadImage("/arr.png");
		menuIndex = 0;
        gameState2 = 2;
        playTrack(0);
    }

	/**
	 * Case-insensitive lookup over the declared variables; returns -1 when the name is absent.
	 */
	private static int indexOfVariable(String varName) {
		int index = 0;
		while (true) {
			if (index < dialogCount) {
				if (actors2[index].text.toLowerCase().toString().compareTo(varName.toLowerCase()) != 0) {
					++index;
					continue;
				}
			} else {
				index = -1;
			}
			return index;
		}
	}

	private boolean evalComparison(String expr) {
		String[] operators = new String[]{"<", "=", ">", "!", "]", "["};
		int op = 0;

		int pos = -1;
		// Operators are tried in list order, not by position in the text. The first one present
		// anywhere in expr decides the split.
		for(int i = 0; i < operators.length; ++i) {
			pos = expr.indexOf(operators[i]);
			if(pos >= 0) {
				op = i;
				break;
			}
		}

		if(pos == -1) {
			return false;
		} else {
			String left = expr.substring(0, pos);
			int leftVal = parseInteger(left);
			String right = expr.substring(pos + 1, expr.length());
			int rightVal = parseInteger(right);
			// parseInteger returns -1 for an unknown name, and only then is the text parsed as a
			// literal.
			if(parseInteger(right) == -1) {
				rightVal = Integer.valueOf(right);
			}

			// "]" means >= and "[" means <=
			switch(op) {
			case 0:
				return leftVal < rightVal;
			case 1:
				return leftVal == rightVal;
			case 2:
				return leftVal > rightVal;
			case 3:
				return leftVal != rightVal;
			case 4:
				return leftVal >= rightVal;
			case 5:
				return leftVal <= rightVal;
			default:
				return true;
			}
		}
	}

	private boolean evalCondition(String expr) {
		String[] operators = new String[]{"&&", "||"};
		int ope = -1;
		int pos = -1;
		for(int i = 0; i < operators.length; ++i) {
			pos = expr.indexOf(operators[i]);
			if(pos >= 0) {
				ope = i;
				break;
			}
		}

		if(ope < 0) {
			return evalComparison(expr);
		} else {
			// One character before the operator is dropped as well, so the script text must have a
			// space before "&&" or "||". Only the first operator found is split on, so conditions
			// do not nest.
			String left = expr.substring(0, pos - 1).trim();
			String right = expr.substring(pos + 2, expr.length()).trim();
			if(ope == 0) {
				if(evalComparison(left) && evalComparison(right)) {
					return true;
				}

				return false;
			} else {
				if(!evalComparison(left) && !evalComparison(right)) {
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * Unrecognised text maps to 3, the same as "d_l".
	 */
	private static int parseDirection(String dirText) {
		int direction = 3;
		if(dirText.compareTo("u_l") == 0) {
			direction = 1;
		} else if(dirText.compareTo("u_r") == 0) {
			direction = 4;
		} else if(dirText.compareTo("d_l") == 0) {
			direction = 3;
		} else if(dirText.compareTo("d_r") == 0) {
			direction = 2;
		}
		return direction;
    }


    /**
     * Returns the variable's value, or -1 when no variable has that name.
     */
    private static int parseInteger(String varName) {
        int index = -1;
        for (int i = 0; i < dialogCount; ++i) {
            if (actors2[i].text.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                index = actors2[i].value;
                break;
            }
        }
        return index;
    }
    private static String getArgument(String cmd, int argIndex) {
        // Drops the first character, which is the command code, before splitting. The trailing
        // comma added below lets the last argument be found like the others. For example, "4
        // 2,1,3" becomes "2,1,3,".
        cmd = new String(cmd.substring(1, cmd.length()).trim());

        if (cmd.length() <= 0) return null;

        cmd = cmd + ",";

        return splitArgument(cmd, argIndex, ",");
    }

    /**
     * A bare variable name yields its stored value. Anything else must parse as a decimal integer,
     * or Integer.valueOf throws NumberFormatException.
     */
    private int getIntArgument(String cmd, int argIndex) {
        String arg = getArgument(cmd, argIndex).trim();
        if (indexOfVariable(arg) >= 0) {
            return parseInteger(arg);
        }
		return Integer.valueOf(getArgument(cmd, argIndex));
    }

	// Returns the index-th (1-based) field of source split by delimiter
	private static String splitArgument(String source, int index, String delimiter) {
		int itemCount = 0;
        int startPos = 0;
		if (index != 1) {
			int searchPos = 0;
			itemCount = 1;
			while (true) {
				int delimPos;
				if ((delimPos = source.indexOf(delimiter, searchPos)) == -1) {
					startPos = -1;
					break;
				}
				++itemCount;
				searchPos = delimPos + delimiter.length();
				if (itemCount == index) {
					startPos = searchPos;
					break;
				}
			}
		}
		int endPos2 = 0;
		itemCount = 0;
		int startPos2 = 0;
		while (true) {
			int delimPos2;
			if ((delimPos2 = source.indexOf(delimiter, startPos2)) == -1) {
				endPos2 = source.length();
				break;
			}
			++itemCount;
			if (itemCount == index) {
				endPos2 = delimPos2;
				break;
			}
			startPos2 = delimPos2 + delimiter.length();
		}
		return new String(source.substring(startPos, endPos2));
	}

	/**
	 * Advances the script by one line per call while currentLevel is 3. A line starting with '1'
	 * loads a new script, and loadScript resets chapter to 0 through clearScript, so chapter must
	 * not be incremented after it. Once all lines have run, the script is cleared and currentLevel
	 * becomes 5.
	 */
	private void stepScript() {
		if (currentLevel == 3) {
			if (chapter < introSteps) {
				if (messages2[chapter].charAt(0) == '1') {
					runScriptCommand(messages2[chapter]);
                } else {
					runScriptCommand(messages2[chapter]);
					++chapter;
				}
			} else {
				clearScript();
				currentLevel = 5;
			}
		}
	}

	// Executes one script line; its first character selects the command
	private void runScriptCommand(String cmdStr) {
		// Lines ending in ':' are jump labels and do nothing when reached.
		if (cmdStr.charAt(cmdStr.length() - 1) == ':') {
			return;
		}
		switch(cmdStr.charAt(0)) {
		case '0':
			String pakName = getArgument(cmdStr, 1);
			resetGame();
			clearEffects();
			mainPak = new ResourceLoader(pakName);
			break;
		case '1':
			loadScript(mainPak, getArgument(cmdStr, 1));
			break;
		case '2':
			beginLoading(getArgument(cmdStr, 1));
			break;
		case '3':
			String mapFile = getArgument(cmdStr, 1);
			String tileImageFile = getArgument(cmdStr, 2);

			sceneTick = 0;
			stageCounter = 0;
			isEnding = true;
			resetGame();
			clearEffects();
			System.gc();

			spriteSerial = 0;
			cameraY = 0;
			if (player == null) {
				player = new Character(0, 0);
				actors[actorCount++] = player;
				player.reset();
				player.action = 0;
			} else {
                actors[actorCount++] = player;
			}

			dataPos = 0;
			bufferImage = loadImage(tileImageFile);
			byte[] mapBytes = mainPak.loadBytes(mapFile);
			// Map header: width, height, tile width and tile height, one signed byte each, so the
			// values are limited to 127.
			mapWidth = mapBytes[dataPos++];
			mapHeight = mapBytes[dataPos++];
			tileWidth = mapBytes[dataPos++];
			tileHeight = mapBytes[dataPos++];

			groundLayer = new byte[this.mapWidth][this.mapHeight];
			tileFlags = new byte[this.mapWidth][this.mapHeight];

			// The file stores cells row by row, each as a ground byte followed by a flag byte. The
			// arrays are indexed [col][row].
			for (int row = 0; row < this.mapHeight; ++row) {
				for (int col = 0; col < this.mapWidth; ++col) {
					groundLayer[col][row] = mapBytes[dataPos++];
					tileFlags[col][row] = mapBytes[dataPos++];
				}
			}
            byte fileCount = mapBytes[dataPos++];
			this.levelFiles = new String[fileCount];
			this.levelKeys = new int[fileCount];
			for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
				// 16-bit big-endian key; the high byte keeps its sign. The name that follows is
				// nameLength bytes in the platform default encoding.
				int fileKey = mapBytes[dataPos++] << 8 | mapBytes[dataPos++] & 255;
                byte nameLength = mapBytes[dataPos++];
                this.levelKeys[fileIndex] = fileKey;
                this.levelFiles[ fileIndex ] = new String( mapBytes, dataPos, nameLength );
				dataPos += nameLength;
			}

			// Tile columns needed to cover the screen
			if( screenWidth / tileWidth == 0 ){
				this.healthMax = screenWidth / tileWidth;
			} else {
				this.healthMax = screenWidth / tileWidth + 1;
			}

			// Tile rows needed to cover the screen
			if (screenHeight / tileHeight == 0) {
                this.manaMax = screenHeight / this.tileHeight;
			} else {
                this.manaMax = screenHeight / tileHeight + 1;
			}
			if (mapBufferImage == null) {
                // '+' binds tighter than '<<', so with 21 columns the width is 22 << 4 = 352. The
                // buffer is sized in 16-pixel units and is created only once, for the first map
                // loaded.
                mapBufferImage = Image.createImage(this.healthMax + 1 << 4, this.manaMax + 1 << 4);
			}

			if (menuImage == null) {
                menuImage = Image.createImage(this.healthMax + 1 << 4, this.tileHeight);
			}
			bufferGraphics = mapBufferImage.getGraphics();
            bufferGraphics2 = menuImage.getGraphics();
			this.bufferImage.getWidth();
			this.bufferImage.getHeight();

			break;
        case '4':
            int kind = getIntArgument(cmdStr, 1);
            int character_kind = getIntArgument(cmdStr, 2);
            int x = getIntArgument(cmdStr, 3);
            int y = getIntArgument(cmdStr, 4);
            int startActive = getIntArgument(cmdStr, 5);
            int action = getIntArgument(cmdStr, 6);
            int care_gird = getIntArgument(cmdStr, 7);
            ++spriteSerial;
            Character sprite = new Character(kind, this.spriteSerial);
            sprite.setState(character_kind == 1 ? 4 : 3);
            if (character_kind != 1) {
                sprite.flip();
            }
            sprite.posX = x * this.tileWidth;
            // Script Y coordinates are shifted down by 7 tile rows. The '@' command applies the
            // same offset to enemies.
            sprite.posY = (y + 7) * this.tileHeight;
            sprite.active = startActive == 1;
            if (sprite.kind != 2) {
                sprite.action = action;
            }
            sprite.lockedTarget = care_gird;
            actors[actorCount] = sprite;
            ++actorCount;
        break;
		case '5':
			player.setState(parseDirection(getArgument(cmdStr, 1).toLowerCase()));
			break;
		case '6':
			int spriteId;
			Character target = findSpriteById(spriteId = getIntArgument(cmdStr, 1));
			target.state = (byte)parseDirection(getArgument(cmdStr, 2).toLowerCase());
			break;
		case '7':
			loadHudImages();
			break;
		case '8':
			setStartPosition(getIntArgument(cmdStr, 1), getIntArgument(cmdStr, 2));
			break;
		case '9':
			getArgument(cmdStr, 1);
			String dialogText = getArgument(cmdStr, 2);
            int pictureId = getIntArgument(cmdStr, 3);
			this.dialogBox = new DialogBox(null, wrapText(dialogText, screenWidth - 45), -screenWidth, screenHeight, 0, screenHeight, 0, 0, 20, (byte)0);
			if (0 != pictureId) {
				loadImage("/" + pictureId + ".png");
            }
            gameState2 = 8;
			currentLevel = 4;
			break;
		case ':':
			// Assignment: name = value, or name = a op b
			String[] arithOps = new String[]{"+", "-", "*", "/", "%"};
			String assignment = cmdStr.substring(1, cmdStr.length());

			// Index of the target variable; it must already be declared with '?', or the store
			// below fails.
			int targetIndex = indexOfVariable(splitArgument(assignment, 1, "=").trim());
			int equalsPos = assignment.indexOf('=');
			int opPos = 0;
			int opIndex = -1;

			// The operator is likewise chosen by list order and located anywhere in the
			// assignment. It must come after the '=' for the substrings below to be valid.
			for (int i = 0; i < arithOps.length; ++i) {
				if ((opPos = assignment.indexOf(arithOps[i])) >= 0) {
					opIndex = i;
					break;
				}
			}

			if (opIndex >= 0) {
				String leftText = assignment.substring(equalsPos + 1, opPos).trim();
				String rightText = assignment.substring(opPos + 1, assignment.length()).trim();
				int leftVal;
				if ((leftVal = parseInteger(leftText)) == -1) {
					leftVal = Integer.valueOf(leftText);
				}
				int rightVal;
				if ((rightVal = parseInteger(rightText)) == -1) {
					rightVal = Integer.valueOf(rightText);
				}

				int result;
				switch(opIndex) {
				case 0:
					result = leftVal + rightVal;
					break;
				case 1:
					result = leftVal - rightVal;
					break;
				case 2:
					result = leftVal * rightVal;
					break;
				case 3:
					// Division or modulo by zero stores 0 instead of throwing.
					if (rightVal != 0) {
						result = leftVal / rightVal;
					} else {
						result = 0;
						System.out.println("cmd error!");
					}
					break;
				case 4:
					if (rightVal != 0) {
						result = leftVal % rightVal;
					} else {
						result = 0;
						System.out.println("cmd error!");
					}
					break;
				default:
				result = 0;
				}
					actors2[targetIndex].value = result;
				} else {
					String valueText = assignment.substring(equalsPos + 1, assignment.length()).trim();
					if (indexOfVariable(valueText) >= 0) {
						actors2[targetIndex].value = parseInteger(valueText);
					} else {
                        actors2[targetIndex].value = Integer.valueOf(valueText);
					}
				}
			break;
        case '?':
            String varName = getArgument(cmdStr, 1);
            int varValue = getIntArgument(cmdStr, 2);
            LabeledValue variable = new LabeledValue();
            variable.text = varName;
            variable.value = varValue;
            // Declares a new script variable; later lookups match its name case-insensitively.
            actors2[dialogIndex++] = variable;
            ++dialogCount;
            break;
		case ';':
            String condition = getArgument(cmdStr, 1);
			if (!evalCondition(condition)) {
                // Skip ahead to the next "<" line
                for (int line = chapter; line < introSteps && messages2[line].compareTo("<") != 0; ++line) {
                    ++chapter;
                }
            } break;
        case '<':
            break;
        case '=':
            gotoLabel(getArgument(cmdStr, 1));
            break;
        case '>':
            currentLevel = 5;
            clearScript();
            break;
		case '@':
            int enemyType = getIntArgument(cmdStr, 1);
            int enemyX = getIntArgument(cmdStr, 2);
            int enemyY = getIntArgument(cmdStr, 3);
            ++this.blockSerial;
            Enemy enemy = new Enemy(enemyType, this.blockSerial);
            enemy.timer = enemyX * this.tileWidth;
            enemy.phase =(enemyY + 7) * this.tileHeight;
            blocks[blockCount] = enemy;
            ++blockCount;
			break;
        case 'H':
            gameState2 = (byte)getIntArgument(cmdStr, 1);
            break;
		}

	}

	private static void clearScript() {
		for (int i = 0; i < introSteps; ++i) {
            messages2[i] = null;
        }
		chapter = 0;
		introSteps = 0;
	}

	/**
	 * Falls back to coPak when the name is not found in the given loader. Returns false without
	 * touching the current script when the name is null or blank.
	 */
	private boolean loadScript(ResourceLoader loader, String name) {
		if ((null == name) || (name.trim().length() <= 0))
			return false;
		if (loader.findResource(name) < 0) {
            loader = coPak;
		}
        String fullText = loader.readText(name);
		// The appended '\r' makes the last line end with a terminator, so it is collected even
		// when the file has no trailing newline.
		fullText = fullText + '\r';
		int lineStart = 0;
		clearScript();
        for (int i = 0; i < fullText.length(); ++i) {
            if (fullText.charAt(i) == '\r') {
                String line = new String(fullText.substring(lineStart, i).trim());
                // lineStart points at the '\r' itself, so each later line begins with it; the
                // trim() above removes it. Blank lines, including the empty piece between '\r' and
                // '\n', are dropped.
                lineStart = i;
                if (line.trim().length() > 0) {
                    messages2[introSteps++] = line;
				}
			}
		}

        currentLevel = 3;
		return true;
    }
	/**
	 * Jumps chapter to the line "label:" (case-insensitive). The following ++chapter in stepScript
	 * starts execution after the label, and runScriptCommand ignores label lines anyway. An
	 * unknown label leaves chapter unchanged.
	 */
	private static void gotoLabel(String label) {
		for (int i = 0; i < introSteps; ++i) {
            if (messages2[i].toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
                chapter  = i ;
                break;
            }
        }
	}
}
