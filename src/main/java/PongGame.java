/*
 * Runs a two-paddle pong match on a fixed 240x320 screen, with positions and velocities kept in
 * fixed point scaled by 1024. update drives a byte state machine (serve, play, miss, pause, game
 * over, new game) from GameCanvas key flags and the frame delta, moving the key-driven bottom
 * paddle and the self-steering top paddle; render then draws the field and the message for the
 * current state. Ball motion is split between moveBall (advance and side walls) and stepBall
 * (paddle lines), and predictLanding reruns both on saved state to aim the top paddle.
 * tickCounter, elapsed, maxVelocity and the paddle-moving flags are static, so every instance
 * shares them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PongGame {
	
	//game physics
	private int ballSize = 12; 
	/**
	 * Serve point is the screen centre (120,160) in 1024-scaled units.
	 */
	private int startX = 120 << 10;
	private int startY = 160 << 10;
	private int ballX = startX; //ball position <<10
	private int ballY = startY;
	/**
	 * Serve speed in pixels per full 100 ms step: the serve picks ballDy so that the vector length
	 * equals maxSpeed << 10.
	 */
	private int maxSpeed = 21;
	
	private int paddleWidth = 30;
	private int paddleHeight = 6;
	/**
	 * Paddles start centred: (120 - 15) << 10.
	 */
	private int paddleStartX = (120 - (paddleWidth / 2)) << 10;
	private int topPaddleX = paddleStartX; //<<10
	private int bottomPaddleX = paddleStartX; //<<10
	/**
	 * Ball lines checked by stepBall: the ball's bottom edge against 288 and its top edge against
	 * 32.
	 */
	private int bottomEdge = 320 - 32;
	private int topEdge = 32;
	
	/**
	 * Top paddle occupies y 34..39; bottom paddle starts at 320 - 32 - 6 - 1 = 281.
	 */
	private int topPaddleY = 32 + 2;
	private int bottomPaddleY = 320 - 32 - paddleHeight - 1;
	private static boolean paddleMovingLeft = false;
	private static boolean paddleMovingRight = false;
	/**
	 * Serves both as the top paddle's largest step per update and as the horizontal kick added to
	 * the ball when it bounces off that paddle while the paddle is moving.
	 */
	private int spinAmount = 9 * 1024;
	
	private int ballDx; // horizontal vector <<10
	private int ballDy; // vertical vector <<10

	private byte state = 1; // 0=in play, 1=waiting to serve, 2=game over, 3=paused, 4=new game, 5=ball missed
	/**
	 * State to restore when a pause started from play, serve or miss is lifted.
	 */
	private byte previousState;
	
	/**
	 * Pixel x at which predictLanding found the ball reaching the top line.
	 */
	private short predictedX; //predicted coordinate of ball (for the cpu)
	

	private short topScore;
	private short bottomScore;
	private Random random = new Random();

	/**
	 * -1 picks a random side on the first serve; 0 serves upward (negative ballDy), 1 serves
	 * downward.
	 */
	private byte serveSide = -1;

	/**
	 * Message ids, turned into text through font.getString.
	 */
	private int msgStart;
	private int msgPaused;
	private int msgWinner;
	private int msgLoser;
	private int msgRetry;
	private int msgCleared;
	
	private int boxDesignWidth = 80;
	private int boxDesignHeight = 60;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int borderWidth = 6;
	private int outlineWidth = 4;
	private int innerColor = 0x00001141;
	private int outerColor = 0x00ffffff;
	private int backgroundColor = 0x00e0e8ff;
	private int lineColor = 0xf01020;
	private int midLineColor = 0x5070f4;
	private int postColor = 0xd00010;
	private int circleColor = 0x108af2;
	private int ballColor = 0xa7b4cf;
	/**
	 * Shadow offset: render draws paddles and ball in ballColor shifted by these 3 pixels before
	 * drawing them at their true position.
	 */
	private int paddleOffsetX = paddleHeight >> 1;
	private int paddleOffsetY = paddleHeight >> 1;
	
	// share of the screen height to leave above top & below bottom of field
	private int margin = 10;
	//game board field
	private int arenaOffset = MathUtil.percentOf(margin, 320);
	// the playable area height
	private int arenaSize = 100 - (margin << 1);
	// and in pixels
	private int arenaHeight = MathUtil.percentOf(arenaSize, 320);
	private int circleDiameter = arenaHeight / 4;
	private int pegSize = 4;
	private int wallThickness = 1;
	private int dashSize = 3;

	// player paddle movement <<10
	private int paddleVelocity;
	/**
	 * Set only by the left and right keys: 0, or plus or minus maxAcceleration.
	 */
	private int paddleAcceleration;
	private int maxAcceleration = 240 << 12;
	private int friction = 240 << 10;
	/**
	 * With delta 20, the cap of 491520 moves the paddle (491520*20)>>10 = 9600 units, about 9.4
	 * px, per update.
	 */
	private static int maxVelocity = 240 << 11;
	
	private boolean gameWon;

	private StatusRecord font = null;

	private Frame messageBox = null;

	/**
	 * Advanced roughly every 100 ms of frame time and passed as the animation frame for the scroll
	 * arrows.
	 */
	private static int tickCounter;
	private static int elapsed;
	
	
	/**
	 * Builds the message frame once, centred on screen; all later messages reuse it through
	 * setText.
	 */
	public PongGame(StatusRecord font, int msgStart, int msgPaused, int msgWinner, int msgLoser, int msgRetry, int msgCleared) {
		// set the font
		this.font = font;

		this.msgStart = msgStart;
		this.msgPaused = msgPaused;
		this.msgWinner = msgWinner;
		this.msgLoser = msgLoser;
		this.msgRetry = msgRetry;
		this.msgCleared = msgCleared;

		messageBox = new Frame();
		messageBox.setRenderer(font);
		boxHeight = MathUtil.percentOf(boxDesignHeight, 320);
		boxWidth = MathUtil.percentOf(boxDesignWidth, 240);
		// Shift binds looser than minus, so this is (240 - boxWidth) / 2; a boxWidth of 192 gives
		// boxX 24.
		boxX = 240 - boxWidth >> 1;
		boxY = 320 - boxHeight >> 1;
		messageBox.setHeight(boxHeight);
		messageBox.setWidth(boxWidth);
		messageBox.setX(boxX);
		messageBox.setY(boxY);
		messageBox.setAlignment(3);

		// Opens in the new-game state with gameWon still false, so render shows the retry text
		// until a key is pressed.
		state = 4;
	}

	/**
	 * Resets ball and paddles and returns to the new-game state.
	 */
	public final void endRound() {
		resetBall();
		state = 4;
		// Clears the scores when a side has reached 21 or nothing has been scored yet, and the
		// new-game screen then shows the start text; otherwise scores stay and the retry text is
		// shown.
		if ((bottomScore >= 21) || (topScore >= 21) || ((bottomScore == 0) && (topScore == 0))) {
			resetScores();
			gameWon = true;
		} else {
			gameWon = false;
		}
	}




	/**
	 * Advances one frame and returns true only when the user leaves from pause or confirms on the
	 * game-over screen.
	 */
	public final boolean update(int delta) {
		// Capping delta at 100 keeps the scroll step at 10 or less and the velocity divisor at 1
		// or more.
		if (delta > 100) {
			delta = 100;
		}

		elapsed += delta;
		if (elapsed > 100) {
			tickCounter++;
			// The counter is shared by all instances because it is static.
			elapsed = 0;
		}

		if (GameCanvas.isKeyDown(2)) {
			int scrollAmount = 0;
			if (delta > 0) {
				// Scrolls delta / 10 lines, at least 1: a 35 ms frame scrolls 3.
				scrollAmount = (delta * 10) / 100;
			}
			if (scrollAmount < 1) {
				scrollAmount = 1;
			}
			// attempt to scroll the message box
			messageBox.scrollDown(scrollAmount);
		} else if (GameCanvas.isKeyDown(1)) {
			int scrollAmount = 0;
			if (delta > 0) {
				scrollAmount = (delta * 10) / 100;
			}
			if (scrollAmount < 1) {
				scrollAmount = 1;
			}
			// attempt to scroll the message box
			messageBox.scrollUp(scrollAmount);
		}
		// Any other state value falls through every case and just returns false.
		switch (state) {
		case 0: // ball in play
		case 1: // waiting to serve
		case 5: // ball has missed a paddle and is leaving the field
			// apply the acceleration
			paddleVelocity += ((paddleAcceleration) * delta) >> 10;
			
			// Reduce the velocity by friction factor
			if (paddleVelocity > 0) {
				// Friction is applied toward zero and clamped so it only stops the paddle and
				// never reverses it.
				paddleVelocity -= ((friction * delta) >> 10);
				if (paddleVelocity < 0) {
					paddleVelocity = 0;
				}
			} else if (paddleVelocity < 0) {
				paddleVelocity += ((friction * delta) >> 10);
				if (paddleVelocity > 0) {
					paddleVelocity = 0;
				}
			}

			// stay within max velocity
			if (paddleVelocity > maxVelocity) {
				paddleVelocity = maxVelocity;
			} else if (paddleVelocity < (0 - maxVelocity)) {
				paddleVelocity = (0 - maxVelocity);
			}
			// Pause is checked before serving or moving, so a frame that pauses neither moves the
			// paddle nor serves.
			if (GameCanvas.isKeyDown(128)) {
				previousState = state;
				state = 3;// paused
				GameCanvas.resetKeys();
			} else {
				if ((state == 1) && (GameCanvas.isKeyDown(16))) {
					// need to launch ball
					GameCanvas.resetKeys();
					state = 0;// game in play
					// nextInt() % 2048 lies in -2047..2047; pushing it 512 away from zero keeps
					// the serve from running nearly parallel to the paddles, giving ballDx in
					// 512..2559 or -2559..-512.
					ballDx = random.nextInt() % (1024 << 1);
					if (ballDx > 0) {
						ballDx += 512;
					} else {
						ballDx -= 512;
					}
					// integer square root, so the ball starts at maxSpeed
					int remainder = ((maxSpeed << 10) * (maxSpeed << 10)) - (ballDx * ballDx);
					int root = 0;
					int bit;
					// Bit-by-bit square root: the first loop finds the largest power of four not
					// above the remainder, the second builds the root one bit at a time. With
					// ballDx 1024 the remainder is 461373440 and the root comes out at 21479.
					for (bit = 1 << 30; bit > remainder; bit >>= 2) {
					}
					for (; bit != 0; bit >>= 2) {
						if (remainder >= root + bit) {
							remainder -= root + bit;
							root += bit << 1;
						}
						root >>= 1;
					}
					ballDy = root;
					if (serveSide == -1) {
						serveSide = (byte) Math.abs(random.nextInt() % 2);
					}
					// serveSide 0 sends the ball up toward the top paddle.
					if (serveSide == 0) {
						ballDy = -ballDy;
					}
					ballX = startX;
					ballY = startY;
					bottomPaddleX = topPaddleX = paddleStartX;
					// An upward serve needs the landing point at once; downward serves get it
					// after the bottom paddle returns the ball.
					if (ballDy < 0) {
						predictLanding();
					}
					// The serve frame leaves the switch here, so the new ball does not move until
					// the next update.
					break;
				}
				// Left wins over right when both keys are down.
				if (GameCanvas.isKeyDown(4)) {
					paddleAcceleration = -maxAcceleration;
				} else {
					if (GameCanvas.isKeyDown(8)) {
						paddleAcceleration = maxAcceleration;
					} else {
						paddleAcceleration = 0;
					}
				}

				// Velocities are divided down to this frame's share of 100 ms and multiplied back
				// after the step. A delta of 0 counts as 1. A delta over 50 gives divisor 1,
				// so the full per-tick step is used. The multiply back does not undo the
				// truncation, so small velocities can lose their low bits.
				int divisor = (100 / Math.max(delta, 1));
				int tempSpin = spinAmount;
				ballDx = ballDx / divisor;
				ballDy = ballDy / divisor;
				spinAmount = spinAmount / divisor;
				// the ball is still moving
				if (state != 1) {
					// move the player
					bottomPaddleX += (paddleVelocity * delta) >> 10;
					
					// Hitting either side stops the paddle and sends it back at half speed,
					// reversed.
					if ((bottomPaddleX >> 10) >= (240 - paddleWidth - 1 - 1)) {
						bottomPaddleX = (240 - paddleWidth - 1 - 1) << 10;
						paddleVelocity = 0 - (paddleVelocity >> 1);
					} else if (bottomPaddleX <= 0) {
						bottomPaddleX = 0;
						paddleVelocity = 0 - (paddleVelocity >> 1);
					}
					// Side walls come first; stepBall then checks the paddle lines against the
					// wall-corrected position.
					moveBall();
					
					// The moving flags are rebuilt every frame and only set when the top paddle's
					// step is capped.
					paddleMovingRight = false;
					paddleMovingLeft = false;
						
					int prediction = 0;
					// An upward ball at or above y 240 px is chased to its predicted crossing;
					// otherwise the paddle follows the ball's current x.
					if (ballDy < 0) {
						if ((ballY >> 10) <= 240) {
							prediction = predictedX << 10;
						} else {
							prediction = ballX;
						}
					} else {
						prediction = ballX;
					}
					
					// Distance from the paddle centre to the target, capped at spinAmount so the
					// top paddle has a limited speed.
					int offset = prediction - (topPaddleX + ((paddleWidth / 2)<<10));
					if (Math.abs(offset) > spinAmount) {
						if (offset > 0) {
							offset = spinAmount;
						} else {
							offset = -spinAmount;
						}
						if (offset > 0) {
							paddleMovingRight = true;
						} else if (offset < 0) {
							paddleMovingLeft = true;
						}						
					}
					topPaddleX += offset;
					
					// Keeps the top paddle inside x 1..208 px and clears the flag for the blocked
					// direction so no spin is given against the wall.
					if ((topPaddleX >> 10) < 1) {
						paddleMovingLeft = false;
						topPaddleX = 1 << 10;
					} else if ((topPaddleX >> 10) >= (240 - paddleWidth - 1 - 1)) {
						paddleMovingRight = false;
						topPaddleX = (240 - paddleWidth - 1 - 1) << 10;
					}
					// Once a miss has put the state at 5, paddle lines are ignored and the ball
					// flies on until it leaves the screen.
					if (state != 5) {
						stepBall(true);
						
						
					} else {
						// see if the ball is gone
						if (((ballY >> 10) - (ballSize / 2)) <= 0) {
							// Leaving past the top edge adds to topScore and makes the next serve
							// go down; leaving past the bottom adds to bottomScore and makes it go
							// up. A count of 21 ends the game.
							resetBall();
							
							topScore++;
							serveSide = 1;
							if (topScore >= 21) {
								state = 2; // game over
							} else {
								state = 1; // launching
							}
						} else if (((ballY >> 10) + (ballSize / 2)) >= 320) {
							resetBall();
							
							bottomScore++;
							serveSide = 0;
							if (bottomScore >= 21) {
								state = 2; // game over
							} else {
								state = 1; // launching
							}
						}
					}

				}
				// Restores the per-tick values so the next frame divides fresh numbers by its own
				// divisor.
				spinAmount = tempSpin;
				ballDx = ballDx * divisor;
				ballDy = ballDy * divisor;
			}
			break;
		case 2: // game over
			// Scores are not reset here; they are cleared later by endRound or by the pause key on
			// the new-game screen.
			if (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64)) {
				state = 1;// launching		
				GameCanvas.resetKeys();			
				return true;
			}
			break;
		case 3: // paused
			if (GameCanvas.isKeyDown(64)) {
				// return true to tell the caller
				// that the user wants to leave the game
				GameCanvas.resetKeys();
				return true;
			} else if (GameCanvas.isKeyDown(128)) {
				state = previousState; // unpause
				GameCanvas.resetKeys();
			}
			break;
		case 4: // wait for launch
			// Before a game has been won, the pause key clears the scores and switches the screen
			// to the start text; a serve key works either way.
			if (gameWon) {
				if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
					state = 1;// launching	
					GameCanvas.resetKeys();				
				}
			} else {
				if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
					state = 1;// launching	
					GameCanvas.resetKeys();				
				} else if (GameCanvas.isKeyDown(128)) {
					resetScores();
					gameWon = true;
					GameCanvas.resetKeys();
				}
			}
			break;
		}
		return false;
	}

	private void drawMessage(Graphics g, String message) {
		
		// The white rectangle is 6 px larger on each side and the dark one 4 px, so a 2-px white
		// frame shows around a dark border.
		g.setColor(outerColor);
		g.fillRect(boxX - borderWidth, boxY - borderWidth,
				boxWidth + (borderWidth << 1), boxHeight + (borderWidth << 1));
		g.setColor(innerColor);
		g.fillRect(boxX - outlineWidth, boxY - outlineWidth,
				boxWidth + (outlineWidth << 1), boxHeight + (outlineWidth << 1));

		messageBox.setText(message);
		messageBox.paint(g);

		// Arrow tiles 12 and 13 are drawn centred on the frame's top and bottom borders, animated
		// by tickCounter.
		if (messageBox.canScrollUp()) {
			GameController.tileSet.draw(g, 12, tickCounter, GameController.paletteIndex, (boxX + (boxWidth >> 1)),
					boxY - borderWidth, 0);
		}
		if (messageBox.canScrollDown()) {
			GameController.tileSet.draw(g, 13, tickCounter, GameController.paletteIndex, (boxX + (boxWidth >> 1)),
					(boxY + boxHeight + borderWidth), 0);
		}

	}

	public final void render(Graphics g) {
		// Draws back to front: background, paddle and ball shadows, field markings, then paddles
		// and ball, and last the state overlay.
		g.setColor(backgroundColor);
		g.fillRect(0, 0, 240, 320);
		g.setColor(ballColor);
		g.fillRect((topPaddleX >> 10) + paddleOffsetX, topPaddleY + paddleOffsetY, paddleWidth, paddleHeight);
		g.setColor(ballColor);
		g.fillRect((bottomPaddleX >> 10) + paddleOffsetX, bottomPaddleY + paddleOffsetY, paddleWidth, paddleHeight);
		// A ball sitting exactly on its reset height is hidden, which hides it between rounds.
		if (ballY != startY) {
			g.setColor(ballColor);
			g.fillArc((ballX >> 10) - (ballSize / 2) + paddleOffsetX, (ballY >> 10) - (ballSize / 2) + paddleOffsetY, ballSize, ballSize, 0, 360);
		}

		// draw the field
		g.setColor(lineColor);
		// Pegs stand at x 60 and 180, one sixth and four tenths of the arena height in from each
		// end line.
		g.fillRect(60 - (pegSize >> 1), 320 - arenaOffset - (arenaHeight / 6) - (pegSize >> 1), pegSize, pegSize);
		g.fillRect(180 - (pegSize >> 1), 320 - arenaOffset - (arenaHeight / 6) - (pegSize >> 1), pegSize, pegSize);
		g.fillRect(60 - (pegSize >> 1), arenaOffset + (arenaHeight / 6) - (pegSize >> 1), pegSize, pegSize);
		g.fillRect(180 - (pegSize >> 1), arenaOffset + (arenaHeight / 6) - (pegSize >> 1), pegSize, pegSize);

		g.fillRect(60 - (pegSize >> 1), 320 - arenaOffset - ((arenaHeight << 2) / 10) - (pegSize >> 1), pegSize, pegSize);
		g.fillRect(180 - (pegSize >> 1), 320 - arenaOffset - ((arenaHeight << 2) / 10) - (pegSize >> 1), pegSize, pegSize);
		g.fillRect(60 - (pegSize >> 1), arenaOffset + ((arenaHeight << 2) / 10) - (pegSize >> 1), pegSize, pegSize);
		g.fillRect(180 - (pegSize >> 1), arenaOffset + ((arenaHeight << 2) / 10) - (pegSize >> 1), pegSize, pegSize);

		g.setColor(circleColor);
		g.drawArc(120 - (circleDiameter >> 1), 160 - (circleDiameter >> 1), circleDiameter, circleDiameter, 0, 360);

		//pegs and circles in the lower half
		g.setColor(postColor);
		g.fillArc(60 - (pegSize >> 1), 320 - arenaOffset - (arenaHeight / 6) - (pegSize >> 1), pegSize, pegSize, 0, 360);		
		g.drawArc(60 - (circleDiameter >> 1), 320 - arenaOffset - (arenaHeight / 6) - (circleDiameter >> 1), circleDiameter, circleDiameter, 0, 360);
		g.fillArc(180 - (pegSize >> 1), 320 - arenaOffset - (arenaHeight / 6) - (pegSize >> 1), pegSize, pegSize, 0, 360);		
		g.drawArc(180 - (circleDiameter >> 1), 320 - arenaOffset - (arenaHeight / 6) - (circleDiameter >> 1), circleDiameter, circleDiameter, 0, 360);
		//pegs and circles in the upper half
		g.fillArc(60 - (pegSize >> 1), arenaOffset + (arenaHeight / 6) - (pegSize >> 1), pegSize, pegSize, 0, 360);
		g.drawArc(60 - (circleDiameter >> 1), arenaOffset + (arenaHeight / 6) - (circleDiameter >> 1), circleDiameter, circleDiameter, 0, 360);
		g.fillArc(180 - (pegSize >> 1), arenaOffset + (arenaHeight / 6) - (pegSize >> 1), pegSize, pegSize, 0, 360);
		g.drawArc(180 - (circleDiameter >> 1), arenaOffset + (arenaHeight / 6) - (circleDiameter >> 1), circleDiameter, circleDiameter, 0, 360);
		// the boundary lines at both ends of the field
		g.setColor(lineColor);
		// End lines sit arenaOffset pixels in from the top and bottom of the screen.
		g.fillRect(0, arenaOffset, 240, wallThickness);
		g.fillRect(0, 320 - arenaOffset, 240, wallThickness);

		// the dashed center line
		for(int x = 1;x<240;x+=dashSize+2) {
			g.fillRect(x, 160 - (dashSize >> 1), dashSize, dashSize);			
		}
		
		g.setColor(midLineColor);
		// Further lines one third of the arena height in from each end line.
		g.fillRect(0, arenaOffset + (arenaHeight / 3) - (dashSize >> 1), 240, dashSize);
		g.fillRect(0, 320 - arenaOffset - (arenaHeight / 3) - (dashSize >> 1), 240, dashSize);

		g.setColor(0x00000000);
		g.drawRoundRect(0, 0, 240, 320, arenaOffset << 1, arenaOffset << 1);

		g.setColor(0xa00000);
		// Paddles in team colours at their true positions, over their shadows.
		g.fillRect(topPaddleX >> 10, topPaddleY, paddleWidth, paddleHeight);
		g.setColor(0x0000a0);
		g.fillRect(bottomPaddleX >> 10, bottomPaddleY, paddleWidth, paddleHeight);
		int offset = 0;

		if (ballY != startY) {
			g.setColor(0x00000000);
			g.fillArc((ballX >> 10) - (ballSize / 2), (ballY >> 10) - (ballSize / 2), ballSize, ballSize, 0, 360);
		}

		// While the controller reports a pause, only the paused message is drawn and the two bars
		// below are skipped.
		if (GameController.isPaused()) {
			drawMessage(g, font.getString(msgPaused));
			return;
		} else {
			String source;
			if (state == 1) { // waiting to serve
				source = ("" + topScore) + " : " + bottomScore;
				int itemWidth = font.measureText(source);
				int totalHeight = font.getFont().getHeight();
				g.setColor(outerColor);
				// Score box grows with the text width and is centred on the screen centre, with
				// the same two-tone border as drawMessage.
				g.fillRect((120 - (itemWidth >> 1) - borderWidth), (160 - (totalHeight >> 1) - borderWidth), (itemWidth + (borderWidth << 1)), (totalHeight + (borderWidth << 1)));
				g.setColor(innerColor);
				g.fillRect((120 - (itemWidth >> 1) - outlineWidth), (160 - (totalHeight >> 1) - outlineWidth), (itemWidth + (outlineWidth << 1)), (totalHeight + (outlineWidth << 1)));

				// text of the score
				font.drawText(g, source, 119, (160 - (totalHeight >> 1)), 1);
			} else if (state == 3) { // paused
				drawMessage(g, font.getString(msgCleared));
				GameController.drawOverlay(g, 0, 1);
			} else if (state == 2) { // game over
				source = ("" + topScore) + " : " + bottomScore + "\n\n";
				// A tie shows the loser text.
				if (topScore > bottomScore) {
					source += font.getString(msgWinner);
				} else {
					source += font.getString(msgLoser);
				}

				drawMessage(g, source);
				GameController.drawOverlay(g, 0, -1);
			} else if (state == 4) { // ready to launch
				if (gameWon) {
					drawMessage(g, font.getString(msgStart));
					GameController.drawOverlay(g, 0, -1);
				} else {
					drawMessage(g, font.getString(msgRetry));
					GameController.drawOverlay(g, 0, 1);
				}
			}
		}

		// Two small 2x8 px bars in the bottom-right corner.
		g.setColor(0x00000000);
		g.fillRect(230, 308, 2, 8);
		g.fillRect(234, 308, 2, 8);
	}

	/**
	 * Adds one step of velocity and bounces off the side walls; bottom and top are left to
	 * stepBall.
	 */
	private void moveBall() {
		int adjustmentY;
		ballX += ballDx;
		ballY += ballDy;

		// handle collision
		
		//left wall
		if ((ballDx < 0) && ((ballX >> 10) - (ballSize / 2)) <= 1) {
			
			// Reversing first means the ball is pushed back along its new direction.
			ballDx = -ballDx;
			
			// Pushes in steps of 1 px, or of the whole x velocity when that is smaller, moving y
			// in proportion so the ball stays on its line; e.g. dx 2048, dy 4096 gives steps of
			// 1024 and 2048.
			int adjustmentX = 1024;
			if (adjustmentX > Math.abs(ballDx)) {
				adjustmentX = ballDx;
			}
			
			adjustmentY = adjustmentX * Math.abs(ballDy) / Math.abs(ballDx);
			
			if (ballDy > 0) {
				adjustmentY = -adjustmentY;
			}
			
			while (((ballX >> 10) - (ballSize / 2)) <= 1) {
				ballX += adjustmentX;
				ballY += adjustmentY;
			}
		} else { //right wall
			// Enters at a right edge of 239 px but only pushes while it is beyond 239.
			if ((ballDx > 0) && ((ballX >> 10) + (ballSize / 2)) >= 239) {
				ballDx = -ballDx;
				int adjustmentX = 1024;
				if (adjustmentX > Math.abs(ballDx)) {
					adjustmentX = -ballDx;
				}
				adjustmentY = adjustmentX * Math.abs(ballDy) / Math.abs(ballDx);
				if (ballDy > 0) {
					adjustmentY = -adjustmentY;
				}
	
				while (((ballX >> 10) + (ballSize / 2)) > 239) {
					ballX -= adjustmentX;
					ballY += adjustmentY;
					
				}
				
				
			}
		}

		
	}

	/**
	 * Handles the top and bottom paddle lines; returns -1 only when the ball reached the top line,
	 * hit or miss, which predictLanding uses as its stop signal.
	 */
	private int stepBall(boolean horizontal) {
		// handle collision
		int adjustmentY;
		int returnValue = 1;

		//top paddle
		if (ballDy < 0 && (ballY >> 10) - (ballSize / 2) <= topEdge) {

			// Backs the ball down 1 px at a time, moving x along its path, until its top edge is
			// back on the line.
			adjustmentY = 1024;
			int adjustmentX = adjustmentY * Math.abs(ballDx) / Math.abs(ballDy);
			if (ballDx > 0) {
				adjustmentX = -adjustmentX;
			}
			while ((ballY >> 10) - (ballSize / 2) < topEdge) {
				ballX += adjustmentX;
				ballY += 1024;
			}
			
			// Hit if the ball's right edge reaches the paddle's left end and its centre is left of
			// the paddle's right end plus half a ball.
			if ((((ballX >> 10) + (ballSize / 2) >= (topPaddleX >> 10)) && ((ballX >> 10) < (topPaddleX >> 10) + paddleWidth + (ballSize / 2)))) {
				ballDy = -ballDy;
				if (paddleMovingLeft) {
					ballDx -= spinAmount;
				} else if (paddleMovingRight) {
					ballDx += spinAmount;
				}
				
				// A miss also returns -1 so prediction ends on the top line whether or not the
				// paddle is there.
				returnValue = -1;
			} else {
				// Live play passes true; prediction passes false so a simulated top miss does not
				// end the round.
				if (horizontal) {
					state = 5; // round over
				}
				returnValue = -1;
			}
		//bottom paddle
		} else if (ballDy > 0 && (ballY >> 10) + (ballSize / 2) >= bottomEdge) {
			adjustmentY = 1024;
			int adjustmentX = adjustmentY * Math.abs(ballDx) / Math.abs(ballDy);
			if (ballDx > 0) {
				adjustmentX = -adjustmentX;
			}
			// Backs the ball up 1 px at a time onto the bottom line.
			while ((ballY >> 10) + (ballSize / 2) > bottomEdge) {
				ballX += adjustmentX;
				ballY -= 1024;
			}
			if (((ballX >> 10) + (ballSize / 2) >= (bottomPaddleX >> 10)) && ((ballX >> 10) < (bottomPaddleX >> 10) + paddleWidth + (ballSize / 2))) {
				ballDy = -ballDy;
				// The player's paddle speed bends the return: the cap 491520 adds 1920 to ballDx.
				ballDx += (paddleVelocity >> 8);
				
				// In live play each return from the bottom paddle recomputes where the ball will
				// reach the top.
				if (horizontal) {
					predictLanding();
				}
			} else {
				// round over
				
				state = 5; 
			}			
		}
		
		return returnValue;
	}

	private void resetScores() {
		bottomScore = 0;
		topScore = 0;
	}

	/**
	 * Also stops the player's paddle and clears keys, so a key still held from play does not act
	 * on the next screen.
	 */
	private void resetBall() {
		ballX = startX;
		ballY = startY;
		bottomPaddleX = topPaddleX = paddleStartX;
		paddleVelocity = paddleAcceleration = 0;
		GameCanvas.resetKeys();
	}

	/**
	 * Simulates the ball on the real fields, then restores position and velocity.
	 */
	private void predictLanding() {
		int tempX = ballX;
		int tempY = ballY;
		int tempDx = ballDx;
		int tempDy = ballDy;
		// Loops until stepBall reports the top line.
		do {
			moveBall();
		} while (stepBall(false) != -1);
		// Stored in whole pixels; update shifts it back to 1024 scale.
		predictedX = (short) (ballX >> 10);
		ballX = tempX;
		ballY = tempY;
		ballDx = tempDx;
		ballDy = tempDy;
	}
}
