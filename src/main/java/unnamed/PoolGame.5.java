package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class PoolGame extends Container implements Drawable
{
   public static PoolGame2 gameState;

   public static boolean aimLocked = false;

   public static boolean cameraLocked = false;

   public static int mode = 0;

   public static int[] coinTosses = new int[2];

   public static int tiltX = 0;

   public static int mode2 = 0;

   public static int gravity = 32768;

   public static int cooldown = 0;

   public static Controller controller;

   private static Item ballImage;

   private static Item cueImage;

   private static Item[] barImages = new Item[2];

   public static Camera arrowLeft;

   public static Camera arrowRight;

   public static Camera buttonStart;

   private static boolean blinkOn;

   public static int ballsLeft;

   public static int aimMode;

   public static int ballCount2;

   public static Rect boardRect;

   public static int drawMode;

   public static int ballCount;

   public static int animAngle;

   public static int aimX;

   public static int aimOffset;

   public static int currentShot;

   public static int[][][][] shotTable;

   private static int[] dirVector;

   private static int[] tempVector;

   private static int[] resultVector;

   private static int[] unusedVector;

   private static int[] shotVector;

   public static boolean accelerating;

   public static boolean bottomHighlight;

   private final int rowHeightTop = scaleY(4);

   private final Rect topRect = new Rect(scaleX(6), scaleY(90), scaleX(12), rowHeightTop * 28 + 1);

   private final int rowHeightBottom = scaleY(6);

   private final Rect bottomRect = new Rect(scaleX(4), scaleY(138), scaleX(12), rowHeightBottom * 4 + 1);

   private static String message;

   private static int titleX;

   private static String foulText;

   public static String[] playerNames;

   public static int[] anchor;


   private static int findNearestPocket(int start, int limit)
   {
      int nearestPocketIndex = 0;

      int shortestDistance = 65536;

      computeAim(shotVector, unusedVector);

      for (int index1 = start; index1 < limit; index1++)
      {
         int localIndex = index1;

         Matrix.b(dirVector, shotTable[currentShot][localIndex][2]);

         int distance1;

         if (localIndex != 1 && localIndex != 8)
         {
            tempVector[0] = shotTable[currentShot][localIndex][3][0] +
                            (((dirVector[0] ^ Config.n / 2) & 0x8000000) != 0 ? -(int)
                             ((long) -dirVector[0] * (long)(Config.n / 2) >> 16) : (int)
                             ((long) dirVector[0] * (long)(Config.n / 2) >> 16));

            tempVector[1] = shotTable[currentShot][localIndex][3][1] +
                            (((dirVector[1] ^ Config.n / 2) & 0x8000000) != 0 ? -(int)
                             ((long) -dirVector[1] * (long)(Config.n / 2) >> 16) : (int)
                             ((long) dirVector[1] * (long)(Config.n / 2) >> 16));
         }
         else
         {
            tempVector[0] = shotTable[currentShot][localIndex][3][0] +
                            (((dirVector[0] ^ Config.n / 2) & 0x8000000) != 0 ? -(int)
                             ((long) -dirVector[0] * (long)(Config.n / 2) >> 16) : (int)
                             ((long) dirVector[0] * (long)(Config.n / 2) >> 16));

            tempVector[1] = shotTable[currentShot][localIndex][3][1] +
                            (((dirVector[1] ^ Config.n / 2) & 0x8000000) != 0 ? -(int)
                             ((long) -dirVector[1] * (long)(Config.n / 2) >> 16) : (int)
                             ((long) dirVector[1] * (long)(Config.n / 2) >> 16));

            distance1 = shotVector[0] - tempVector[0] < 0 ?
                        -(shotVector[0] - tempVector[0]) : shotVector[0] - tempVector[0];

            // side pockets further than this horizontally are skipped
            if (distance1 > 786432)
            {
               continue;
            }
         }

         unusedVector[0] = tempVector[0] - anchor[0];

         unusedVector[1] = tempVector[1] - anchor[1];

         Matrix.b(unusedVector, unusedVector);

         // dot product of the normalised offset with the pocket direction (16.16 fixed point)
         int distance2 = (((unusedVector[0] ^ dirVector[0]) & 0x8000000) != 0 ? -(int)
                          ((long) -unusedVector[0] * (long)dirVector[0] >> 16) : (int)
                          ((long) unusedVector[0] * (long)dirVector[0] >> 16)) +
                         (((unusedVector[1] ^ dirVector[1]) & 0x8000000) != 0 ? -(int)
                          ((long) -unusedVector[1] * (long)dirVector[1] >> 16) : (int)
                          ((long) unusedVector[1] * (long)dirVector[1] >> 16));

         int distanceX = shotVector[0] - tempVector[0] < 0 ?
                         -(shotVector[0] - tempVector[0]) : shotVector[0] - tempVector[0];

         int distanceY = shotVector[1] - tempVector[1] < 0 ?
                         -(shotVector[1] - tempVector[1]) : shotVector[1] - tempVector[1];

         if (distanceX < Config.n / 2 &&
             distanceY < Config.o / 2 &&
             distance2 < shortestDistance)
         {
            shortestDistance = distance2;

            nearestPocketIndex = localIndex;
         }
      }

      return nearestPocketIndex;
   }


   private static int findNearestPoint(int[] targetPoint, int start, int limit)
   {
      int nearestIndex = 0;

      int shortestDistance = Integer.MAX_VALUE;

      for (int index = start; index < limit; index++)
      {
         Matrix.b(tempVector, shotTable[currentShot][index][2]);

         if (index == 1 || index == 8)
         {
            resultVector[0] = shotTable[currentShot][index][3][0] +
                              (((tempVector[0] ^ 3 * Config.m / 4) & 0x8000000) != 0 ? -(int)
                               ((long) -tempVector[0] * (long)(3 * Config.m / 4) >> 16) : (int)
                               ((long) tempVector[0] * (long)(3 * Config.m / 4) >> 16));

            resultVector[1] = shotTable[currentShot][index][3][1] +
                              (((tempVector[1] ^ 3 * Config.m / 4) & 0x8000000) != 0 ? -(int)
                               ((long) -tempVector[1] * (long)(3 * Config.m / 4) >> 16) : (int)
                               ((long) tempVector[1] * (long)(3 * Config.m / 4) >> 16));
         }
         else
         {
            resultVector[0] = shotTable[currentShot][index][3][0] +
                              (((tempVector[0] ^ Config.n) & 0x8000000) != 0 ? -(int)
                               ((long) -tempVector[0] * (long)Config.n >> 16) : (int)
                               ((long) tempVector[0] * (long)Config.n >> 16));

            resultVector[1] = shotTable[currentShot][index][3][1] +
                              (((tempVector[1] ^ Config.n) & 0x8000000) != 0 ? -(int)
                               ((long) -tempVector[1] * (long)Config.n >> 16) : (int)
                               ((long) tempVector[1] * (long)Config.n >> 16));
         }

         resultVector[0] = targetPoint[0] - resultVector[0];

         resultVector[1] = targetPoint[1] - resultVector[1];

         int distance = Matrix.a(resultVector, resultVector);

         if (distance < shortestDistance)
         {
            shortestDistance = distance;

            nearestIndex = index;
         }
      }

      return nearestIndex;
   }


   private static void drawBarFrame(Graphics graphics, Rect barRect)
   {
      if (Item.g)
      {
         graphics.setClip(0, 0, Metrics.aT * 2, Metrics.aU * 2);

         Item.g = false;
      }

      Palette.a(graphics, 0);

      graphics.fillRect(barRect.x - 3, barRect.y, 3, barRect.height);

      graphics.fillRect(barRect.x + barRect.width, barRect.y, 3, barRect.height);

      Palette.a(graphics, 8618883);

      graphics.drawLine(barRect.x - 2, barRect.y, barRect.x - 2, barRect.y + barRect.height);

      graphics.drawLine(barRect.x + barRect.width + 1, barRect.y,
              barRect.x + barRect.width + 1, barRect.y + barRect.height);

      barImages[0].a(graphics, accelerating ? 1 : 0,
              barRect.x - 3, barRect.y - barImages[0].b(0));

      barImages[1].a(graphics, bottomHighlight ? 1 : 0,
              barRect.x - 3, barRect.y + barRect.height);
   }


   private void drawGauge(Graphics graphics)
   {
      topRect.x = (short) lerp(animAngle, -topRect.width, scaleX(4));

      topRect.width = (short)(barImages[0].a(0) - 6);

      drawBarFrame(graphics, topRect);

      if (Item.g)
      {
         graphics.setClip(0, 0, Metrics.aT * 2, Metrics.aU * 2);

         Item.g = false;
      }

      int k1;
      int q = fixedDivide(gravity, 28);
      int r = q * 28 + 64;

      int fillRows = r < 0 ? -(-r >> 16) : r >> 16;

      fillRows = fillRows < 0 ? 0 : fillRows > 28 ? 28 : fillRows;

      for (int row = 0; row < 28; row++)
      {
         // row / 27 as a 16.16 fixed-point fraction
         k1 = row < 0 ? -(-row << 16) : row << 16;
         
         k1 = (int)((long)k1 << 16 >> 16) / 27;

         int lineColor, fillColor;

         if (row < fillRows)
         {
            lineColor = Palette.a(k1, 707, 49980);

            fillColor = (k1 < 32768) ?
                        Palette.a(2 * k1, 4337151, 3014653) :
                        Palette.a(2 * k1, 3014504, 3014653);
         }
         else
         {
            lineColor = 2039583;

            fillColor = 4144959;
         }

         Palette.a(graphics, lineColor);

         graphics.drawRect(topRect.x,
                         topRect.y + (28 - row - 1) * rowHeightTop,
                         topRect.width - 1,
                         rowHeightTop);

         Palette.a(graphics, fillColor);

         graphics.fillRect(topRect.x + 1,
                         topRect.y + (28 - row - 1) * rowHeightTop + 1,
                         topRect.width - 2,
                         rowHeightTop - 1);
      }
   }


   private void drawBallGrid(Graphics graphics)
   {
      int cellSize = ballImage.a(0) / 7;

      int gridOffsetX = ballImage.a(0) - cellSize >> 1;

      int gridOffsetY = ballImage.b(0) - cellSize >> 1;

      int gridShift = 0;

      if ((gameState.prevState == 8 && ballCount == 1) ||
          (drawMode != 3 && drawMode != 4 && ballCount == 2) ||
          (gameState.prevState == 2 && gameState.state == 3 && ballCount == 1) ||
          (gameState.state == 4 && drawMode != 3 && ballCount == 2))
      {
         gridShift = lerp(animAngle, -ballImage.a(0), 0);
      }

      ballImage.a(graphics, PoolGame2.canPlaceCue ? 1 : 0, gridShift, 0);

      if (Item.g)
      {
         graphics.setClip(0, 0, Metrics.aT * 2, Metrics.aU * 2);

         Item.g = false;
      }

      int tiltCol = fixedDivide(tiltX, 3) * 4 < 0 ? 
                    -(-(fixedDivide(tiltX, 3) * 4) >> 16) : 
                    fixedDivide(tiltX, 3) * 4 >> 16;

      int tiltRow = -fixedDivide(mode2, 3) * 4 < 0 ? 
                    -(-(-fixedDivide(mode2, 3) * 4) >> 16) : 
                    -fixedDivide(mode2, 3) * 4 >> 16;

      tiltCol = tiltCol < -3 ? -3 : tiltCol > 3 ? 3 : tiltCol;

      tiltRow = tiltRow < -3 ? -3 : tiltRow > 3 ? 3 : tiltRow;

      for (int row = -3; row < 4; row++)
      {
         for (int col = 0; col < 7 - (row < 0 ? -row : row) * 2; col++)
         {
            int cellX = gridOffsetX + col * cellSize -
                        cellSize * (3 - (row < 0 ? -row : row)) + gridShift;

            int cellY = gridOffsetY + row * cellSize;

            if (tiltCol == col - (3 - (row < 0 ? -row : row)) && tiltRow == row)
            {
               if (cueImage != null)
               {
                  cueImage.a(graphics, 0, cellX, cellY);
               }
               else
               {
                  Palette.a(graphics, 65280);

                  graphics.fillRect(cellX, cellY, cellSize, cellSize);

                  Palette.a(graphics, 0);

                  graphics.drawRect(cellX, cellY, cellSize, cellSize);
               }
            }
         }
      }
   }


   // 16.16 fixed-point interpolation from 'from' to 'to', with t clamped to [0, 1]
   private static int lerp(int t, int from, int to)
   {
      int clamped = t < 0 ? 0 : t > 65536 ? 65536 : t;

      int span = to - from;

      return (((span ^ clamped) & 0x8000000) != 0 ? -(int)
                    ((long) -span * (long) clamped >> 16) : (int)
                    ((long) span * (long) clamped >> 16)) + from;
   }


   private void drawLevelBars(Graphics graphics)
   {
      int barHeight = animAngle;

      if (aimMode == 0)
      {
         int velocity = aimX + aimOffset < 0 ? -(aimX + aimOffset) : aimX + aimOffset;

         velocity = velocity < 0 ? -(-velocity << 16) : velocity << 16;

         velocity = velocity / bottomRect.height;

         barHeight = velocity < barHeight ? velocity : barHeight;
      }

      bottomRect.x = (short) lerp(barHeight, -bottomRect.width, scaleX(4));

      bottomRect.width = (short)(barImages[0].a(0) - 6);

      drawBarFrame(graphics, bottomRect);

      if (blinkOn && PlayerProfile.n && ballCount == 0 && gameState.stateTimer < 327680)
      {
         Palette.a(graphics, 16776960);

         if (Item.g)
         {
            graphics.setClip(0, 0, Metrics.aT * 2, Metrics.aU * 2);

            Item.g = false;
         }

         graphics.drawRect(bottomRect.x - scaleX(3),
                         bottomRect.y - scaleY(8),
                         bottomRect.width + scaleX(6),
                         bottomRect.height + scaleY(16));
      }

      int ballsCount = ballsLeft + 1;

      if (Item.g)
      {
         graphics.setClip(0, 0, Metrics.aT * 2, Metrics.aU * 2);

         Item.g = false;
      }

      for (int level = 0; level < 4; level++)
      {
         int fillColor = 0;

         if (level < ballsCount)
         {
            switch (level)
            {
               case 0:
                  fillColor = 244929;
                  break;
               case 1:
                  fillColor = 2424777;
                  break;
               case 2:
                  fillColor = 2293628;
                  break;
               case 3:
                  fillColor = 2424648;
                  break;
            }
         }
         else
         {
            fillColor = 4144959;
         }

         Palette.a(graphics, 0);

         graphics.drawRect(bottomRect.x,
                         bottomRect.y + (4 - level - 1) * rowHeightBottom,
                         bottomRect.width - 1,
                         rowHeightBottom);

         Palette.a(graphics, fillColor);

         graphics.fillRect(bottomRect.x + 1,
                         bottomRect.y + (4 - level - 1) * rowHeightBottom + 1,
                         bottomRect.width - 2,
                         rowHeightBottom - 1);
      }
   }


   private static void drawTime(Graphics graphics, int time)
   {
      if (!PoolGame2.shouldPlay)
      {
         int seconds = time / 1000 % 60;

         int minutes = time / 60000;

         String timeString = new StringBuffer().append(minutes).append(":").append(
                 Application.padNumber(seconds, 2, '0')).toString();

         ScreenManager.defaultFont.a(graphics, timeString, ballImage.a(0), 0, boardRect);
      }
   }


   private static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int fillColor)
   {
      if (Item.g)
      {
         graphics.setClip(0, 0, Metrics.aT * 2, Metrics.aU * 2);

         Item.g = false;
      }

      Palette.a(graphics, fillColor);

      Palette.a(graphics, x1, y1, x2, y2, x3, y3);

      Palette.a(graphics, 0);

      graphics.drawLine(x1, y1, x2, y2);

      graphics.drawLine(x2, y2, x3, y3);

      graphics.drawLine(x3, y3, x1, y1);
   }


   private static void updateTitle()
   {
      String localMessage;

      switch (gameState.state)
      {
         case 2:
            localMessage = "瞄准模式";
            break;

         case 3:
            localMessage = "偏杆模式";
            break;

         case 4:
            localMessage = "力量模式";
            break;

         case 8:
            localMessage = "视角选择";
            break;

         case 9:
            localMessage = "选择球";
            break;

         case 10:
            localMessage = "移动球";
            break;

         case 11:
            return;

         case 12:
         default:
            localMessage = null;
            break;

         case 13:
            localMessage = "$game.nominateball$";
            break;

         case 14:
            localMessage = "$game.nominatepocket$";
            break;

         case 19:
            localMessage = "$menu.game.select.killer$";
            break;

         case 20:
            localMessage = "$game.killer.livesleft$";
      }

      message = localMessage;
   }


   private static void drawTitle(Graphics graphics)
   {
      if (message != null)
      {
         short width = ScreenManager.defaultFont.a();

         int barWidth = animAngle;

         if (gameState.state >= 2 && gameState.state <= 4)
         {
            int progress = gameState.stateTimer > 196608 ?
                           65536 - (gameState.stateTimer - 196608) : 65536;

            progress = progress < 0 ? 0 : progress > 65536 ? 65536 : progress;

            progress = progress < animAngle ? progress : animAngle;

            barWidth = progress;
         }

         titleX = lerp(barWidth, -width, width);

         drawText(graphics, ScreenManager.defaultFont, message, titleX);

         if (message.indexOf("视角选择") != -1)
         {
            short titleWidth = ScreenManager.defaultFont.a("视角选择");

            int iconOffset = titleX + (ScreenManager.defaultFont.a() >> 1) -
                    (ScreenManager.iconSet.b(3) >> 1);

            ScreenManager.iconSet.a(graphics, 2,
                    (Metrics.aT >> 1) - (titleWidth >> 1) - ScreenManager.iconSet.a(2) - 1,
                    iconOffset);

            ScreenManager.iconSet.a(graphics, 3,
                    (Metrics.aT >> 1) + (titleWidth >> 1) + 1,
                    iconOffset);
         }
      }
   }


   private static String buildStatusText()
   {
      foulText = "犯规!\n";

      switch (PoolGame2.foulType)
      {
         case 1:
            foulText = "犯规,未击中球";
            break;

         case 2:
            foulText += "母球落袋";
            break;

         case 3:
            foulText += "入袋球错误";
            break;

         case 4:
            foulText += "击球错误";
            break;

         case 5:
         case 6:
         case 7:
         default:
            break;

         case 8:
            foulText += "$game.outcome.notnominated$";
            break;

         case 9:
            foulText = "TIME FOUL";
      }

      foulText += "\n\n";

      foulText += PoolGame2.mode != 1 ?
                  playerNames[PoolGame2.otherPlayer()] + " +" + PoolGame2.cushionBounce :
                  "Keep trying mate!";

      return foulText;
   }
}
