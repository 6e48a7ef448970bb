package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PoolGame extends ScreenBase implements SelectionListener {

	public static boolean aimLocked = false;
	public static boolean cueLocked = false;
	public static int[] pauseModeActions = null;
	public static int selectedBallAccuracy = 64;
	public static int selectedCue = 0;
	public static int availableBreaks = 0;
	public static boolean ignoreSideBits = false;
	public static int[][] ballRanks;
	public static Menu2 replayMenu;
	public static int status;
	private static int[][] currentMatrix;
	private static int[] projection;
	private static int[] scratchPoint;
	private static int[][] segmentPoints;
	private static final int[][] sideOffsets;
	private static int[][] arcPoints;
	private static int[][] projectedPoints;
	private static int[] depths;
	public static int[] cueAngle;
	public static int[] cuePower;
	public static int[][] cuePos;
	private static int[] localPos;
	private static int[] crossVec;
	private static int[] velocityTmp;
	public static final int[] cueVector;
	public int[] aimVector = new int[3];
	public int[] spinVector = new int[3];
	public int[] tipVector = new int[3];

	// Draws a 16-segment circle of the given radius around a point at height centerZ.
	private static void drawCircle(Graphics g, int centerX, int centerY, int centerZ, int radius, int color) {
		if (AnimatedImage.clipChanged) {
			g.setClip(0, 0, AppCanvas.halfWidth << 1, AppCanvas.halfHeight << 1);
			AnimatedImage.clipChanged = false;
		}
		Palette.setColor(g, color);
		int thisIndex = 0;
		for (int i = 0; i < 17; ++i) {
			int x = FixedMath.interpolateSine((i < 0 ? -(-i << 16) : (i << 16)) * 16);
			int y = FixedMath.interpolateSine((i < 0 ? -(-i << 16) : (i << 16)) * 16 + 0x400000);
			projection[0] = centerX + (((x ^ radius) & 0x8000000) != 0 ? -(int) ((long) -x * (long) radius >> 16)
					: (int) ((long) x * (long) radius >> 16));
			projection[1] = centerY + (((y ^ radius) & 0x8000000) != 0 ? -(int) ((long) -y * (long) radius >> 16)
					: (int) ((long) y * (long) radius >> 16));
			projection[2] = centerZ;
			FixedMath2.project(projectedPoints[thisIndex], projection);

			if (i > 0) {
				int startX = projectedPoints[thisIndex][0] < 0 ? -(-projectedPoints[thisIndex][0] >> 16)
						: projectedPoints[thisIndex][0] >> 16;
				int startY = projectedPoints[thisIndex][1] < 0 ? -(-projectedPoints[thisIndex][1] >> 16)
						: projectedPoints[thisIndex][1] >> 16;
				int endX = projectedPoints[1 - thisIndex][0] < 0 ? -(-projectedPoints[1 - thisIndex][0] >> 16)
						: projectedPoints[1 - thisIndex][0] >> 16;
				int endY = projectedPoints[1 - thisIndex][1] < 0 ? -(-projectedPoints[1 - thisIndex][1] >> 16)
						: projectedPoints[1 - thisIndex][1] >> 16;
				g.drawLine(startX, startY, endX, endY);
			}
			thisIndex = 1 - thisIndex;
		}
	}

	private static void drawPoint(Graphics g, int worldX, int worldY) {
		if (AnimatedImage.clipChanged) {
			g.setClip(0, 0, AppCanvas.halfWidth << 1, AppCanvas.halfHeight << 1);
			AnimatedImage.clipChanged = false;
		}
		scratchPoint[0] = worldX;
		scratchPoint[1] = worldY;
		scratchPoint[2] = 0;
		FixedMath2.project(projectedPoints[0], scratchPoint);
		int screenX = projectedPoints[0][0] < 0 ? -(-projectedPoints[0][0] >> 16) : projectedPoints[0][0] >> 16;
		int screenY = projectedPoints[0][1] < 0 ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16;
		Palette.setColor(g, 9881722);
		Palette.drawDot(g, screenX, screenY);
		Palette.setColor(g, 14939352);
		g.drawLine(screenX, screenY, screenX, screenY);
	}

	private static void drawPolyline(Graphics g, int[][] worldPoints, int startIndex, int endIndex, int lineColor,
			int outlineColor) {
		if (AnimatedImage.clipChanged) {
			g.setClip(0, 0, AppCanvas.halfWidth << 1, AppCanvas.halfHeight << 1);
			AnimatedImage.clipChanged = false;
		}
		int idx = 0;
		int efLen = endIndex < startIndex ? startIndex : endIndex > worldPoints.length ? worldPoints.length
				: endIndex;
		int sfLen = startIndex < 0 ? 0 : startIndex > efLen - 1 ? efLen - 1 : startIndex;

		for (int i = sfLen; i < efLen; ++i) {
			FixedMath2.project(projectedPoints[idx], worldPoints[i]);
			depths[idx] = FixedMath2.camera.depthOf(worldPoints[i]);
			// Only segments whose both ends lie beyond the near plane are drawn
			if (i > sfLen && depths[idx] > FixedMath2.nearPlane && depths[1 - idx] > FixedMath2.nearPlane) {
				int dx = projectedPoints[idx][0] - projectedPoints[1 - idx][0];
				dx = dx < 0 ? (-dx) : dx;
				int dy = projectedPoints[idx][1] - projectedPoints[1 - idx][1];
				dy = dy < 0 ? (-dy) : dy;
				int offset;
				Palette.setColor(g, outlineColor);
				if (dx > dy) {
					if (dy > 0) {
						offset = dx / dy >> 1;
						offset = offset < 1 ? 1 : (offset > 2 ? 2 : offset);
						FixedMath2.drawLine(g,
								(projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16)
										: (projectedPoints[idx][0] >> 16)) - offset,
								projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16,
								(projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16)
										: (projectedPoints[1 - idx][0] >> 16)) - offset,
								projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : (projectedPoints[1 - idx][1] >> 16));
						FixedMath2.drawLine(g,
								(projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16)
										: (projectedPoints[idx][0] >> 16)) + offset,
								projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16,
								(projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16)
										: (projectedPoints[1 - idx][0] >> 16)) + offset,
								projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : projectedPoints[1 - idx][1] >> 16);
					}
				} else if (dx > 0) {
					offset = dy / dx >> 1;
					offset = offset < 1 ? 1 : (offset > 2 ? 2 : offset);
					FixedMath2.drawLine(g, projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16) : projectedPoints[idx][0] >> 16,
							(projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16) - offset,
							projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16) : projectedPoints[1 - idx][0] >> 16,
							(projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : projectedPoints[1 - idx][1] >> 16) - offset);
					FixedMath2.drawLine(g, projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16) : projectedPoints[idx][0] >> 16,
							(projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16) + offset,
							projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16) : projectedPoints[1 - idx][0] >> 16,
							(projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : projectedPoints[1 - idx][1] >> 16) + offset);
				}
				Palette.setColor(g, lineColor);
				FixedMath2.drawLine(g, projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16) : projectedPoints[idx][0] >> 16,
						projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16,
						projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16) : (projectedPoints[1 - idx][0] >> 16),
						projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : projectedPoints[1 - idx][1] >> 16);
			}
			projectedPoints[1 - idx][0] = projectedPoints[idx][0];
			projectedPoints[1 - idx][1] = projectedPoints[idx][1];
			depths[1 - idx] = depths[idx];
			idx = 1 - idx;
		}
	}

	private static void drawSegment(Graphics g, int[] startPoint, int[] endPoint, int lineColor,
			int outlineColor) {
		segmentPoints[0][0] = startPoint[0];
		segmentPoints[0][1] = startPoint[1];
		segmentPoints[1][0] = endPoint[0];
		segmentPoints[1][1] = endPoint[1];
		segmentPoints[0][2] = segmentPoints[1][2] = FieldGeometry.halfStroke;
		drawPolyline(g, segmentPoints, 0, 2, lineColor, outlineColor);
	}

	private static void buildArcPoints() {
		arcPoints = new int[11][3];
		int arcRadius = FieldGeometry.fieldRatio;
		// Half a turn split into 10 steps
		int angleStep = (int) (549755813888L / (10 << 16));
		int yOffset = -FieldGeometry.penaltyDepth;
		for (int i = 0; i <= 10; ++i) {
			int t = i < 0 ? -(-i << 16) : (i << 16);
			int x = FixedMath.interpolateSine((((t ^ angleStep) & 0x8000000) != 0
					? -(int) ((long) -t * (long) angleStep >> 16) : (int) ((long) t * (long) angleStep >> 16)) + 0x400000);
			int y = FixedMath.interpolateSine((((t ^ angleStep) & 0x8000000) != 0
					? -(int) ((long) -t * (long) angleStep >> 16) : (int) ((long) t * (long) angleStep >> 16))
					+ 0x400000 + 0x400000);
			arcPoints[i][0] = (((x ^ arcRadius) & 0x8000000) != 0 ? -(int) ((long) -x * (long) arcRadius >> 16)
					: (int) ((long) x * (long) arcRadius >> 16)) + 0;
			arcPoints[i][1] = (((y ^ arcRadius) & 0x8000000) != 0 ? -(int) ((long) -y * (long) arcRadius >> 16)
					: (int) ((long) y * (long) arcRadius >> 16)) + yOffset;
			arcPoints[i][2] = 0;
		}
	}

	private void drawTable(Graphics g) {
		drawPolyline(g, sideOffsets, 0, sideOffsets.length, 14939352, 9881722);
		if (PoolGame2.isSoundOn()) {
			drawPolyline(g, arcPoints, 0, arcPoints.length, 14939352, 9881722);
		}
		drawPoint(g, 0, FieldGeometry.cornerArcOffset);
	}

	// Sorts the ball indices by descending z of the given points
	private static void sortByDepth(int[] sortedIndices, int[][] balls) {
		int first = 0;
		int last = PoolGame2.ballCount - 1;
		while (first < last) {
			int lim = last;
			int start = first;
			first = sortedIndices.length;
			for (int j = start; j < lim; ++j) {
				if (balls[sortedIndices[j]][2] < balls[sortedIndices[j + 1]][2]) {
					int t = sortedIndices[j];
					sortedIndices[j] = sortedIndices[j + 1];
					sortedIndices[j + 1] = t;
					if (j < first) {
						if ((first = j - 1) < 0) {
							first = 0;
						}
					} else if (j > last) {
						last = j + 1;
					}
				}
			}
		}
	}

	// Turns the axes of every moving ball by its spin over the given time step
	public static void rotateBallAxes(int angle) {
		for (int i = 0; i < PoolGame2.ballCount; i++) {
			if ((PoolGame2.movingMask & 1 << i) != 0) {
				int[] fo = PoolGame2.forces[i];
				if (fo[0] <= -16 || fo[0] >= 16) {
					int spin_0 = -((((fo[0] << 2) ^ angle) & 0x8000000) != 0
							? -(int) ((long) -(fo[0] << 2) * (long) angle >> 16)
							: (int) ((long) (fo[0] << 2) * (long) angle >> 16));
					while (spin_0 < 0) {
						spin_0 += (1 << 24) + 1;
					}
					while (spin_0 > 1 << 24) {
						spin_0 -= (1 << 24) + 1;
					}
					FixedMath2.rotateSpin(cuePos[i], spin_0);
				}
				if (fo[1] <= -16 || fo[1] >= 16) {
					int spin_1 = -((((fo[1] << 4) ^ angle) & 0x8000000) != 0
							? -(int) ((long) -(fo[1] << 4) * (long) angle >> 16)
							: (int) ((long) (fo[1] << 4) * (long) angle >> 16));
					while (spin_1 < 0) {
						spin_1 += (1 << 24) + 1;
					}
					while (spin_1 > 1 << 24) {
						spin_1 -= (1 << 24) + 1;
					}
					VectorMath.normalize(velocityTmp, PoolGame2.velocities[i]);
					crossVec[0] = (((velocityTmp[1] ^ cueVector[2]) & 0x8000000) != 0
							? -(int) ((long) -velocityTmp[1] * (long) cueVector[2] >> 16)
							: (int) ((long) velocityTmp[1] * (long) cueVector[2] >> 16))
							- (((velocityTmp[2] ^ cueVector[1]) & 0x8000000) != 0
									? -(int) ((long) -velocityTmp[2] * (long) cueVector[1] >> 16)
									: (int) ((long) velocityTmp[2] * (long) cueVector[1] >> 16));
					crossVec[1] = (((velocityTmp[2] ^ cueVector[0]) & 0x8000000) != 0
							? -(int) ((long) -velocityTmp[2] * (long) cueVector[0] >> 16)
							: (int) ((long) velocityTmp[2] * (long) cueVector[0] >> 16))
							- (((velocityTmp[0] ^ cueVector[2]) & 0x8000000) != 0
									? -(int) ((long) -velocityTmp[0] * (long) cueVector[2] >> 16)
									: (int) ((long) velocityTmp[0] * (long) cueVector[2] >> 16));
					crossVec[2] = (((velocityTmp[0] ^ cueVector[1]) & 0x8000000) != 0
							? -(int) ((long) -velocityTmp[0] * (long) cueVector[1] >> 16)
							: (int) ((long) velocityTmp[0] * (long) cueVector[1] >> 16))
							- (((velocityTmp[1] ^ cueVector[0]) & 0x8000000) != 0
									? -(int) ((long) -velocityTmp[1] * (long) cueVector[0] >> 16)
									: (int) ((long) velocityTmp[1] * (long) cueVector[0] >> 16));
					FixedMath2.rotateAroundAxis(cuePos[i], crossVec, spin_1);
				}
			}
		}
	}

	private void updateBallStats(int ball) {
		transformPoint(localPos, PoolGame2.positions[ball], cuePos[ball]);
		int sector = sectorOf(localPos);
		int side = ignoreSideBits ? 0 : sectorFromSide(localPos);
		cueAngle[ball] = toFrameIndex(side, sector);
		cuePower[ball] = mirrorFlags(side, sector);
	}

	private static void randomizeBallAxes() {
		for (int i = 0; i < PoolGame2.ballCount; i++) {
			cuePos[i][0] = 65536 * PoolGame2.randomRange(0, 10);
			cuePos[i][1] = 65536 * PoolGame2.randomRange(0, 10);
			cuePos[i][2] = 65536 * PoolGame2.randomRange(0, 10);
			VectorMath.normalize(cuePos[i], cuePos[i]);
		}
	}

	// Expresses a direction in the frame that looks from the camera towards worldPoint
	private void transformPoint(int[] controlPoint, int[] worldPoint, int[] assignment) {
		tipVector[0] = worldPoint[0] - currentMatrix[3][0];
		tipVector[1] = worldPoint[1] - currentMatrix[3][1];
		tipVector[2] = worldPoint[2] - currentMatrix[3][2];
		VectorMath.normalize(tipVector, tipVector);

		spinVector[0] = (((currentMatrix[1][1] ^ tipVector[2]) & 0x8000000) != 0
				? -(int) ((long) -currentMatrix[1][1] * (long) tipVector[2] >> 16)
				: (int) ((long) currentMatrix[1][1] * (long) tipVector[2] >> 16))
				- (((currentMatrix[1][2] ^ tipVector[1]) & 0x8000000) != 0
						? -(int) ((long) -currentMatrix[1][2] * (long) tipVector[1] >> 16)
						: (int) ((long) currentMatrix[1][2] * (long) tipVector[1] >> 16));
		spinVector[1] = (((currentMatrix[1][2] ^ tipVector[0]) & 0x8000000) != 0
				? -(int) ((long) -currentMatrix[1][2] * (long) tipVector[0] >> 16)
				: (int) ((long) currentMatrix[1][2] * (long) tipVector[0] >> 16))
				- (((currentMatrix[1][0] ^ tipVector[2]) & 0x8000000) != 0
						? -(int) ((long) -currentMatrix[1][0] * (long) tipVector[2] >> 16)
						: (int) ((long) currentMatrix[1][0] * (long) tipVector[2] >> 16));
		spinVector[2] = (((currentMatrix[1][0] ^ tipVector[1]) & 0x8000000) != 0
				? -(int) ((long) -currentMatrix[1][0] * (long) tipVector[1] >> 16)
				: (int) ((long) currentMatrix[1][0] * (long) tipVector[1] >> 16))
				- (((currentMatrix[1][1] ^ tipVector[0]) & 0x8000000) != 0
						? -(int) ((long) -currentMatrix[1][1] * (long) tipVector[0] >> 16)
						: (int) ((long) currentMatrix[1][1] * (long) tipVector[0] >> 16));

		aimVector[0] = (((tipVector[1] ^ spinVector[2]) & 0x8000000) != 0
				? -(int) ((long) -tipVector[1] * (long) spinVector[2] >> 16)
				: (int) ((long) tipVector[1] * (long) spinVector[2] >> 16))
				- (((tipVector[2] ^ spinVector[1]) & 0x8000000) != 0
						? -(int) ((long) -tipVector[2] * (long) spinVector[1] >> 16)
						: (int) ((long) tipVector[2] * (long) spinVector[1] >> 16));
		aimVector[1] = (((tipVector[2] ^ spinVector[0]) & 0x8000000) != 0
				? -(int) ((long) -tipVector[2] * (long) spinVector[0] >> 16)
				: (int) ((long) tipVector[2] * (long) spinVector[0] >> 16))
				- (((tipVector[0] ^ spinVector[2]) & 0x8000000) != 0
						? -(int) ((long) -tipVector[0] * (long) spinVector[2] >> 16)
						: (int) ((long) tipVector[0] * (long) spinVector[2] >> 16));
		aimVector[2] = (((tipVector[0] ^ spinVector[1]) & 0x8000000) != 0
				? -(int) ((long) -tipVector[0] * (long) spinVector[1] >> 16)
				: (int) ((long) tipVector[0] * (long) spinVector[1] >> 16))
				- (((tipVector[1] ^ spinVector[0]) & 0x8000000) != 0
						? -(int) ((long) -tipVector[1] * (long) spinVector[0] >> 16)
						: (int) ((long) tipVector[1] * (long) spinVector[0] >> 16));

		controlPoint[0] = (((assignment[0] ^ spinVector[0]) & 0x8000000) != 0
				? -(int) ((long) -assignment[0] * (long) spinVector[0] >> 16)
				: (int) ((long) assignment[0] * (long) spinVector[0] >> 16))
				+ (((assignment[1] ^ aimVector[0]) & 0x8000000) != 0
						? -(int) ((long) -assignment[1] * (long) aimVector[0] >> 16)
						: (int) ((long) assignment[1] * (long) aimVector[0] >> 16))
				+ (((assignment[2] ^ tipVector[0]) & 0x8000000) != 0
						? -(int) ((long) -assignment[2] * (long) tipVector[0] >> 16)
						: (int) ((long) assignment[2] * (long) tipVector[0] >> 16));
		controlPoint[1] = (((assignment[0] ^ spinVector[1]) & 0x8000000) != 0
				? -(int) ((long) -assignment[0] * (long) spinVector[1] >> 16)
				: (int) ((long) assignment[0] * (long) spinVector[1] >> 16))
				+ (((assignment[1] ^ aimVector[1]) & 0x8000000) != 0
						? -(int) ((long) -assignment[1] * (long) aimVector[1] >> 16)
						: (int) ((long) assignment[1] * (long) aimVector[1] >> 16))
				+ (((assignment[2] ^ tipVector[1]) & 0x8000000) != 0
						? -(int) ((long) -assignment[2] * (long) tipVector[1] >> 16)
						: (int) ((long) assignment[2] * (long) tipVector[1] >> 16));
		controlPoint[2] = (((assignment[0] ^ spinVector[2]) & 0x8000000) != 0
				? -(int) ((long) -assignment[0] * (long) spinVector[2] >> 16)
				: (int) ((long) assignment[0] * (long) spinVector[2] >> 16))
				+ (((assignment[1] ^ aimVector[2]) & 0x8000000) != 0
						? -(int) ((long) -assignment[1] * (long) aimVector[2] >> 16)
						: (int) ((long) assignment[1] * (long) aimVector[2] >> 16))
				+ (((assignment[2] ^ tipVector[2]) & 0x8000000) != 0
						? -(int) ((long) -assignment[2] * (long) tipVector[2] >> 16)
						: (int) ((long) assignment[2] * (long) tipVector[2] >> 16));
	}

}
