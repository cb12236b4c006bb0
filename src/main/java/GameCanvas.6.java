import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

 /** 屏幕高度 */
    public static int screenHeight;

    /** 屏幕宽度 */
    public static int screenWidth;

    private int healthMax;

    private boolean isEnding;

    private boolean dirty;

    /** 每个Tile（像素格）的高度 */
    private int tileHeight;

    /** 每个Tile的宽度 */
    private int tileWidth;

    /** 地图宽度（单位：tile） */
    private int mapWidth;

    /** 地图高度（单位：tile） */
    private int mapHeight;

    /** 缓冲区图片，用于双缓冲 */
    private static Image backgroundImage2;

    private static Image menuImage;

    private static int blueBits = 24;

    /** Tile 图集图片 */
    private Image bufferImage;

    /** 缓冲区渲染上下文 */
    private static Graphics bufferGraphics;

    private static Graphics bufferGraphics2;

    /** 背景层地图数据（双重数组） */
    private byte[][] groundLayer;

    /** 装饰物层地图数据 */
    private byte[][] tileFlags;

    private static int scrollX;

    static int scrollY;

    private int manaMax;

    /** 上次重绘时可视区域左上角的 tile 坐标 */
    private int lastTileX;

    private int lastTileY;

    /**
     * 执行 Tile 的重绘操作（双缓冲区）
     *
     *    isEnding 为 true 时全量重绘可视区域；
     *    否则按滚动方向平移缓冲区内容，只补画新露出的行/列。
     */
    private void repaintTiles() {

        if (isEnding) {
            // 全量重绘
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight());

            // 计算可视区域（以tile为单位）
            int startTileX = -scrollX >> 4;
            // The arithmetic shift floors toward negative infinity, so a positive scroll gives a
            // negative start tile. For example, scrollX = 20 gives -20 >> 4 = -2, and scrollX =
            // -40 gives 40 >> 4 = 2. Tiles are taken as 16 pixels here, whatever tileWidth and
            // tileHeight hold.
            int startTileY = -scrollY >> 4;
            // The end bounds are exclusive, so healthMax + 1 columns and manaMax + 1 rows are
            // walked. The extra tile covers the part-tile that shows when the scroll is not a
            // multiple of 16.
            int endTileX = startTileX + healthMax + 1;
            int endTileY = startTileY + manaMax + 1;

            // This is the number of 16-pixel cells in one atlas row. For example, a 128-pixel-wide
            // atlas gives 8 columns; a width under 16 gives 0, and the % and / below would then
            // throw.
            int atlasColumns = bufferImage.getWidth() >> 4;

            // 渲染每一层可视区域的 tile
            for (int tileY = startTileY; tileY < endTileY; tileY++) {
                int yPos = (tileY - startTileY) << 4;

                // Off-map rows and columns are skipped rather than clamped. They keep the black
                // from the fill above, and the buffer slot still moves on, because yPos is
                // computed first.
                if (tileY < 0 || tileY >= mapHeight) continue;

                for (int tileX = startTileX; tileX < endTileX; tileX++) {
                    if (tileX < 0 || tileX >= mapWidth) continue;

                    // Map arrays are indexed [x][y]. The sign of a stored byte is dropped, so -5
                    // and 5 draw the same cell. Id 0 means nothing is drawn.
                    int tileId = Math.abs(groundLayer[tileX][tileY]);
                    int xPos = (tileX - startTileX) << 4;

                    // 渲染地面层
                    bufferGraphics.setClip(xPos, yPos, tileWidth, tileHeight);
                    // Id n maps to atlas cell n - 1, counted row by row. With 8 columns, id 10
                    // gives cell 9, which is column 1, row 1. The whole atlas is then drawn at
                    // (xPos - 16, yPos - 16), and the clip set just above lets only that 16x16
                    // cell through.
                    if (tileId != 0) {
                        bufferGraphics.drawImage(
                                bufferImage,
                                xPos - (((tileId - 1) % atlasColumns) << 4),
                                yPos - (((tileId - 1) / atlasColumns) << 4),
                                0
                        );
                    }

                    // 渲染装饰物层
                    int decoId = Math.abs(tileFlags[tileX][tileY]);
                    // The decoration layer is drawn after the ground with the same clip, so it
                    // overlays the ground tile in the same slot.
                    if (decoId != 0) {
                        bufferGraphics.drawImage(
                                bufferImage,
                                xPos - (((decoId - 1) % atlasColumns) << 4),
                                yPos - (((decoId - 1) / atlasColumns) << 4),
                                0
                        );
                    }
                }
            }

            // These record which tile sits at the buffer's top-left corner. Later incremental
            // calls compare against them to find the scroll direction.
            lastTileX = startTileX;
            lastTileY = startTileY;
            // The clip is put back to the screen size, not to the buffer size used by the fill
            // above.
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            // Clearing the flag makes the following calls take the incremental path until
            // something sets it again.
            isEnding = false;
            return;
        }


        // 计算当前可视区域（单位：tile）
        int currentTileX = -scrollX >> 4;
        int currentTileY = -scrollY >> 4;

        // These give the visible columns and rows, healthMax + 1 and manaMax + 1, matching the
        // full redraw.
        int visibleTilesPerRow = healthMax + 1;
        int visibleTilesPerCol = manaMax + 1;

        // 如果场景未滚动，则不重绘
        if (lastTileX == currentTileX && lastTileY == currentTileY) return;

        // bottomRow and rightCol are the last visible tile indices, inclusive. They are the strips
        // newly exposed when moving down or right.
        int bottomRow = currentTileY + visibleTilesPerCol - 1;
        int rightCol = currentTileX + visibleTilesPerRow - 1;

        int atlasColumns = bufferImage.getWidth() >> 4;

        // The clip must cover the whole buffer before the strip copies below. Otherwise a one-tile
        // clip left by an earlier call would cut them off.
        bufferGraphics.setClip(0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight());

        // Only one axis changed. The buffer content is moved by exactly one tile along that axis
        // per call, and just the newly exposed strip is redrawn.
        if (lastTileX == currentTileX || lastTileY == currentTileY) {
            if (lastTileX < currentTileX) {
                // 向右移动
                for (int i = manaMax; i >= 0; i--) {
                    // Each pass copies one tile row of the buffer into menuImage, offset one tile
                    // to the left, then draws it back at the same row. The scratch image keeps the
                    // source and destination from being the same surface. Row order does not
                    // matter here, because each row only reads itself.
                    int yOffset = i * tileWidth;
                    // The scratch strip is cleared first, so the part not covered by the copy is
                    // filled rather than left holding an older row.
                    bufferGraphics2.fillRect(0, 0, menuImage.getWidth(), menuImage.getHeight());
                    bufferGraphics2.drawImage(backgroundImage2, -tileWidth, -yOffset, 0);
                    bufferGraphics.drawImage(menuImage, 0, yOffset, 0);
                }

                // The exposed column is redrawn only when it lies on the map. Otherwise it keeps
                // whatever the shift left there.
                if (rightCol >= 0 && rightCol < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int tileId = Math.abs(groundLayer[rightCol][y]);
                        int rowOffset = (y - currentTileY) << 4;

                        // The clip limits the atlas draw to this one slot. The fill under it
                        // clears the slot with the context's current colour before the tiles go on
                        // top.
                        bufferGraphics.setClip(((rightCol - currentTileX) << 4), rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(((rightCol - currentTileX) << 4), rowOffset, tileWidth, tileHeight);

                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    (((rightCol - currentTileX) << 4) - (((tileId - 1) % atlasColumns) << 4)),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[rightCol][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    (((rightCol - currentTileX) << 4) - (((decoId - 1) % atlasColumns) << 4)),
                                    (rowOffset - (((decoId - 1) / atlasColumns) << 4)),
                                    0
                            );
                        }
                    }
                }

                // Only the x anchor moves here. lastTileY is unchanged, because y was equal on
                // entry.
                lastTileX = currentTileX;

            } else if (lastTileX > currentTileX) {
                // 向左移动
                for (int i = manaMax; i >= 0; i--) {
                    // Rows are shifted one tile to the right. This is done by drawing the copied
                    // row back at x = tileWidth, and column 0 is then refilled from the map.
                    int yOffset = i << 4;
                    bufferGraphics2.fillRect(0, 0, menuImage.getWidth(), menuImage.getHeight());
                    bufferGraphics2.drawImage(backgroundImage2, 0, -yOffset, 0);
                    bufferGraphics.drawImage(menuImage, tileWidth, yOffset, 0);
                }

                if (currentTileX >= 0 && currentTileX < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int tileId = Math.abs(groundLayer[currentTileX][y]);
                        int rowOffset = (y - currentTileY) << 4;

                        bufferGraphics.setClip(0, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(0, rowOffset, tileWidth, tileHeight);

                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    -(((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[currentTileX][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    -(((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                lastTileX = currentTileX;

            } else if (lastTileY < currentTileY) {
                // 向下移动
                for (int i = 1; i <= manaMax; i++) {
                    // Moving down, row i is copied to row i - 1. Going from i = 1 upward means
                    // each row is read before the row above it overwrites it. Reversing the order
                    // would smear one row across the screen.
                    int yOffset = i * tileHeight;
                    bufferGraphics2.fillRect(0, 0, menuImage.getWidth(), menuImage.getHeight());
                    bufferGraphics2.drawImage(backgroundImage2, 0, -yOffset, 0);
                    // Row 0 is the one dropped. The last row, at manaMax, is refilled from
                    // bottomRow below.
                    bufferGraphics.drawImage(menuImage, 0, (i - 1) * tileHeight, 0);
                }

                if (bottomRow >= 0 && bottomRow < mapHeight) {
                    for (int x = currentTileX; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int tileId = Math.abs(groundLayer[x][bottomRow]);
                        int yOffset = (bottomRow - currentTileY) << 4;

                        bufferGraphics.setClip((x - currentTileX) << 4, yOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect((x - currentTileX) << 4, yOffset, tileWidth, tileHeight);

                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    ((x - currentTileX) << 4) - (((tileId - 1) % atlasColumns) << 4),
                                    yOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][bottomRow]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    ((x - currentTileX) << 4) - (((decoId - 1) % atlasColumns) << 4),
                                    yOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                lastTileY = currentTileY;

            } else if (lastTileY > currentTileY) {
                // 向上移动
                for (int i = manaMax; i >= 0; i--) {
                    // Moving up, row i is copied to row i + 1. Going from the bottom row upward
                    // reads each row before it is overwritten. The top row, row 0, is then
                    // refilled from currentTileY.
                    int yOffset = i << 4;
                    bufferGraphics2.fillRect(0, 0, menuImage.getWidth(), menuImage.getHeight());
                    bufferGraphics2.drawImage(backgroundImage2, 0, -yOffset, 0);
                    bufferGraphics.drawImage(menuImage, 0, (i + 1) << 4, 0);
                }

                if (currentTileY >= 0 && currentTileY < mapHeight) {
                    for (int x = currentTileX; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int tileId = Math.abs(groundLayer[x][currentTileY]);
                        int xOffset = (x - currentTileX) << 4;

                        bufferGraphics.setClip(xOffset, 0, tileWidth, tileHeight);
                        bufferGraphics.fillRect(xOffset, 0, tileWidth, tileHeight);

                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    xOffset - (((tileId - 1) % atlasColumns) << 4),
                                    -(((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][currentTileY]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    xOffset - (((decoId - 1) % atlasColumns) << 4),
                                    -(((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // After one of these four branches, exactly one anchor has moved, so the next call
                // compares against the updated pair.
                lastTileY = currentTileY;
            }
        } else {

            /* 斜向滚动处理 */
            bufferGraphics.setColor(0);
            // Both contexts are set to black here, so the fills in the diagonal branches and the
            // scratch clears use black.
            bufferGraphics2.setColor(0);

            // In the diagonal cases, both the x and the y anchor changed. Content moves one tile
            // on each axis, then one column and one row are refilled.
            if (lastTileX > currentTileX && lastTileY > currentTileY) {
                // 右下 → 左上
                for (int i = manaMax - 1; i >= 0; i--) {
                    bufferGraphics2.fillRect(0, 0, menuImage.getWidth(), menuImage.getHeight());
                    bufferGraphics2.drawImage(backgroundImage2, 0, -i * tileHeight, 0);
                    // Rows are drawn back one tile right and one tile down. Going from the highest
                    // row downward keeps each row from being overwritten before it is read.
                    bufferGraphics.drawImage(menuImage, tileWidth, (i + 1) * tileHeight, 0);
                }

                // 渲染左侧边界列
                if (currentTileX >= 0 && currentTileX < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int rowOffset = (y - currentTileY) << 4;
                        bufferGraphics.setClip(0, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(0, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[currentTileX][y]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    -(((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[currentTileX][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    -(((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // 渲染上边界行
                if (currentTileY >= 0 && currentTileY < mapHeight) {
                    // The row starts one past the column just drawn, so the shared corner tile is
                    // not painted twice.
                    for (int x = currentTileX + 1; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int colOffset = (x - currentTileX) << 4;
                        bufferGraphics.setClip(colOffset, 0, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, 0, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[x][currentTileY]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    -(((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][currentTileY]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    -(((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

            } else if (lastTileX < currentTileX && lastTileY > currentTileY) {
                // 左下 → 右上
                for (int i = manaMax - 1; i >= 0; i--) {
                    // Each row, shifted one tile left, is drawn back one row lower. The descending
                    // loop keeps source rows from being overwritten before they are copied.
                    int yOffset = i * tileHeight;
                    bufferGraphics2.fillRect(0, 0, menuImage.getWidth(), menuImage.getHeight());
                    bufferGraphics2.drawImage(backgroundImage2, -tileWidth, -yOffset, 0);
                    bufferGraphics.drawImage(menuImage, 0, (i + 1) * tileHeight, 0);
                }

                // 渲染右侧边界列
                if (rightCol >= 0 && rightCol < mapWidth) {
                    // This starts below the top row, which the loop after this one paints in full,
                    // including the corner.
                    for (int y = currentTileY + 1; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int colOffset = (rightCol - currentTileX) << 4;
                        int rowOffset = (y - currentTileY) << 4;
                        bufferGraphics.setClip(colOffset, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[rightCol][y]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[rightCol][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // 渲染顶部边界行
                if (currentTileY >= 0 && currentTileY < mapHeight) {
                    for (int x = currentTileX; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int colOffset = (x - currentTileX) << 4;
                        bufferGraphics.setClip(colOffset, 0, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, 0, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[x][currentTileY]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    -(((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][currentTileY]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    -(((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

            } else if (lastTileX > currentTileX && lastTileY < currentTileY) {
                // 右上 → 左下
                bufferGraphics.drawImage(backgroundImage2, tileWidth, -tileHeight, 0);

                // 渲染左侧边界列
                if (currentTileX >= 0 && currentTileX < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int rowOffset = (y - currentTileY) << 4;
                        bufferGraphics.setClip(0, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(0, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[currentTileX][y]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    -(((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[currentTileX][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    -(((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // 渲染底部边界行
                if (bottomRow >= 0 && bottomRow < mapHeight) {
                    for (int x = currentTileX + 1; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int colOffset = (x - currentTileX) << 4;
                        int rowOffset = (bottomRow - currentTileY) << 4;
                        bufferGraphics.setClip(colOffset, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[x][bottomRow]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][bottomRow]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

            } else if (lastTileX < currentTileX && lastTileY < currentTileY) {
                // 左上 → 右下
                bufferGraphics.drawImage(backgroundImage2, -tileWidth, -tileHeight, 0);

                // 渲染右侧边界列
                if (rightCol >= 0 && rightCol < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int colOffset = (rightCol - currentTileX) << 4;
                        int rowOffset = (y - currentTileY) << 4;
                        bufferGraphics.setClip(colOffset, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[rightCol][y]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[rightCol][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // 渲染底部边界行
                if (bottomRow >= 0 && bottomRow < mapHeight) {
                    // rightCol itself is excluded here, because the column loop above already drew
                    // the corner tile where the right column meets the bottom row.
                    for (int x = currentTileX; x < rightCol; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int colOffset = (x - currentTileX) << 4;
                        int rowOffset = (bottomRow - currentTileY) << 4;
                        bufferGraphics.setClip(colOffset, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[x][bottomRow]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][bottomRow]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    bufferImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }
            }

            // Both anchors are updated together, since both axes moved in the diagonal cases.
            lastTileX = currentTileX;
            lastTileY = currentTileY;
        }

    }
}
