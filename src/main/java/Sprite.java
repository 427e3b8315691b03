/*
 * Holds one sprite's tables, read by load from the shared GameScreen stream, and draws one entry
 * of them from a single image. load reads every table in one fixed order and derives partStart
 * from the per-entry counts. drawSprite walks an entry's 4-byte part records, maps each to a
 * source region, applies an optional mirror and draws the parts that touch the screen. The static
 * clip bounds are shared by all sprites: the next drawSprite call on any sprite uses them once and
 * resets them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    static int clipBottom = Integer.MAX_VALUE;        // 下边界
    static int clipLeft = Integer.MIN_VALUE;          // 左边界
    static int clipRight = Integer.MAX_VALUE;         // 右边界
    static int clipTop = Integer.MIN_VALUE;           // 上边界
    static boolean clipDirty;                         // 裁剪是否有效
    public int imageId = -1;
    public byte[] regionTable; // 帧区域数据表（每4字节：srcX/srcY/w/h）
    public byte[] pieceTable; // 动画序列数据表（每项2字节）
    public short[] partStart; // 每个组件在 partData 里的起始位置（以4字节为单位）
    public byte[] partCount; // 每个组件包含几个 part（占多少个4字节块）
    public byte[] partData; // 组件渲染实际使用的数据流（每part占4字节）
    public byte[] bodyBoxes; // 身体碰撞框（每项4字节：左/上/右/下）
    public byte[] attackBoxes; // 攻击框（每项4字节：左/上/右/下）
    public byte[] groupSize; // 每组元素数量
    public short[][] groupIndices; // 每组中组件索引列表
    public byte[] groupMotions; // 每组在 motions 里的运动项
    public short[] motions; // 运动表（每项4个short：velX/velY/accelX/accelY）
    public SpriteSheet frameSet; // 绑定的 SpriteSheet 对象
    public Image image; // 精灵图（主图）

    /**
     * Each record holds a region index, a MIDP transform, then x and y offsets as signed bytes
     * from (x, y); the entry covers partCount[partIndex] records starting at record
     * partStart[partIndex].
     */
    public final void drawSprite(final int partIndex, int x, int y, final boolean mirror) {
        if (clipDirty) { // 使用累积的裁剪区域
            // Intersects the pending clip with a 240 by GameScreen.VIEW_H area; e.g. clipLeft -10
            // and clipRight 300 give left 0 and right 240.
            final int left = 0 > clipLeft ? 0 : clipLeft;
            final int top = 0 > clipTop ? 0 : clipTop;
            final int right = 240 < clipRight ? 240 : clipRight;
            final int bottom = GameScreen.VIEW_H < clipBottom ? GameScreen.VIEW_H : clipBottom;
            // 重置裁剪边界，为下一次调用做准备
            Sprite.clipLeft = Integer.MIN_VALUE;
            Sprite.clipTop = Integer.MIN_VALUE;
            Sprite.clipRight = Integer.MAX_VALUE;
            Sprite.clipBottom = Integer.MAX_VALUE;
            // 设置Graphics对象的裁剪区域并清除标记
            GameScreen.screenGraphics.setClip(left, top, right - left, bottom - top);
            GameScreen.screenGraphics.clipRect(left, top, right - left, bottom - top);
            Sprite.clipDirty = false;
        } else {
            GameScreen.screenGraphics.setClip(0, 0, 240, 320);
        }
        final byte[] partData = this.partData;
        // Offsets count 4-byte records, so << 2 turns them into bytes; e.g. partStart 3 and
        // partCount 2 cover bytes 12 to 19.
        final int start = this.partStart[partIndex] << 2;
        for (int j = start, i = start + ((this.partCount[partIndex] & 0xFF) << 2); j < i; j += 4) {
            final int regionOffset = (partData[j] & 0xFF) << 2;
            // For MIDP transform values 0 to 3, bit 0x2 is a horizontal flip and bit 0x1 a
            // vertical flip, so the XOR below adds or removes a horizontal flip.
            int imgTrans = partData[j + 1];
            final int imgSrcX = this.regionTable[regionOffset + 0] & 0xFF; // left
            final int imgSrcY = this.regionTable[regionOffset + 1] & 0xFF; // top
            final int imgSrcW = this.regionTable[regionOffset + 2] & 0xFF; // width
            final int imgSrcH = this.regionTable[regionOffset + 3] & 0xFF; // height
            // x ← 部件绘画左上角的 X(目标位置)
            // y ← 部件绘画左上角的 Y(目标位置)
            int partX, partY = y + partData[j + 3];
            if (mirror) {
                partX = x - partData[j + 2];
                imgTrans = (imgTrans ^ 0x2);
            } else {
                partX = x + partData[j + 2];
            }
            // A horizontally flipped part is shifted left by its width so the offset marks its
            // right edge; e.g. offset 10 and width 16, mirrored, span x - 26 to x - 10.
            if ((imgTrans & 0x2) != 0) {
                partX = partX - imgSrcW; // -width
            }
            if ((imgTrans & 0x1) != 0) {
                partY = partY - imgSrcH; // -height
            }
            if (partX + imgSrcW > 0 && partX < 240 // 部件与屏幕有交集时才绘制
                    && partY + imgSrcH > 0 && partY < 320 && (this.image != null
            )) {
                GameScreen.screenGraphics.drawRegion(this.image, imgSrcX, imgSrcY, imgSrcW, imgSrcH, imgTrans, partX, partY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

/*
Sprite 就是一个 精灵数据表 + 图片引用。
它自己不处理逻辑，只存数据并在需要时绘制。
使用时最少调用：
Sprite.load() → 加载数据
Sprite.drawSprite(actionId, x, y, mirror) → 绘制当前帧
 */

    public final void load() throws Exception {
        // Fields must be read in exactly this order; the image id selects both the first image of
        // GameScreen.frames[id] and GameScreen.spriteSets[id].
        this.imageId = GameScreen.readShort();
        this.image = GameScreen.frames[this.imageId][0];
        this.frameSet = GameScreen.spriteSets[this.imageId];

        // 图像区域数据表
        this.regionTable = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(this.regionTable);

        // 动作序列表（记录动作序列在 partData 中的起点及画面数 partCount）
        final short sequenceCount = GameScreen.readShort();
        this.pieceTable = new byte[sequenceCount * 2];
        GameScreen.readBytes(this.pieceTable);


        // partData：存储每个动作序列的数据。每个数据组件占用 4 个字节
        // partCount：存储每个动作序列的部件数量
        // partStart：存储每个动作序列的起始索引，用于在 partData 中定位每个动作序列的数据起始位置
        this.partData = new byte[(GameScreen.readShort() & 0xFFFF) * 4];
        this.partCount = new byte[sequenceCount];
        this.partStart = new short[sequenceCount];
        GameScreen.readBytes(this.partData);
        GameScreen.readBytes(this.partCount);
        // partStart is a running sum of partCount, e.g. counts 3, 2, 4 give 0, 3, 5. The stream
        // must hold at least one sequence, and the sum must fit a short.
        this.partStart[0] = 0;

        for (int i = 0; i < sequenceCount - 1; ++i) { // 动作序列总数
            this.partStart[i + 1] = this.partStart[i]; // 该动作序列在大数组partData真实起点
            this.partStart[i + 1] += this.partCount[i] & 0xFF; // 加上前一序列的部件数（4字节=1部件）

        }

        // bodyBoxes / attackBoxes：两组附加数据，每项4字节
        this.bodyBoxes = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(this.bodyBoxes);
        this.attackBoxes = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(this.attackBoxes);

        final short groupCount = GameScreen.readShort();
        // 组模块
        this.groupSize = new byte[groupCount]; // 组内模块数量
        this.groupIndices = new short[groupCount][]; // 组模块内容
        this.groupMotions = new byte[groupCount];
        for (int k = 0; k < groupCount; ++k) {
            // Each group is a one-byte length read unsigned, then that many short indices, then
            // one motion byte.
            final int groupLength = GameScreen.readByte() & 0xFF;
            this.groupSize[k] = (byte) groupLength;
            this.groupIndices[k] = new short[groupLength];


            for (int index = 0; index < groupLength; ++index) {
                this.groupIndices[k][index] = GameScreen.readShort();
            }
            this.groupMotions[k] = GameScreen.readByte();
        }
        // A signed byte, so the count must be 0 to 127; each motion is four shorts.
        final byte motionCount = GameScreen.readByte();
        this.motions = new short[motionCount * 4];
        for (int index = 0; index < motionCount * 4; ++index) {
            this.motions[index] = GameScreen.readShort();
        }
        // Drops any pending clip request, so the next drawSprite starts from the full-screen clip.
        Sprite.clipDirty = false;
    }
}
