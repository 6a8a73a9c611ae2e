/*
 * Loads a binary sprite description and draws it with MIDP Graphics. read fills parallel tables in
 * this order: image entries with sizes or solid colors, frame parts, frames with bounding boxes,
 * 5-byte module entries grouped into sequences, and then either embedded PNG sheets or 4444
 * palettes with run-length pixel data. Painting runs paintModule, then paintFrame, then paintPart,
 * then paintRegion, and nested frames recurse back into paintFrame. Indexed pixels are decoded on
 * demand into static ring caches whose slots each sprite reserves with selectCache. Static fields
 * such as paletteMap, scratch, drawWidth and the cache arrays are shared by every instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {

    public SpriteFrame() {
    }

    /**
     * The type chosen here decides which shared cache load(DataInputStream) reserves and which
     * palette rules paintRegion and decodePixels apply.
     */
    public SpriteFrame(int id) {
        type = id;
        loaded = false;
    }

    /**
     * Parses the named resource through read and then closes it, ignoring close errors; unlike the
     * stream overload it neither sets loaded nor reserves cache slots.
     */
    public final void load(final String name) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
        read(dis);
        try {
            dis.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * The stream stays open for the caller. The reservation must follow read because selectCache
     * sizes it from maxColors and frameCount: types 0 and 23 reserve in cache 3, types 24, 30 and
     * 31 reserve nothing, and every other type reserves in cache 0.
     */
    public final void load(final DataInputStream dis) {
        try {
            loaded = true;
            read(dis);
            if (type != 0 && type != 23) {
                if (type != 24 && type != 30 && type != 31) {
                    selectCache(0);
                }
            } else {
                selectCache(3);
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Arrays are created when null or too small, and reset leaves them in place. Color types are
     * cleared on every call.
     */
    private void ensureBuffers(int n) {
        if (partColorType == null || partColorType.length < n) {
            partColorType = new byte[n];
        }
        for (int i = 0; i < n; i++) {
            partColorType[i] = 0;
        }
        if (partColors == null || partColors.length < n) {
            partColors = new int[n];
        }
    }

    /**
     * Allocates n empty tables; currentRemap of -1 keeps remapping off in paintPart and
     * paintRegion until setRemapIndex picks a table.
     */
    public final void initRemap(int n) {
        remapEnabled = true;
        remapCount = n;
        remap = new short[remapCount][];
        currentRemap = -1;
    }

    /**
     * Must run after read, since a missing table is first filled as an identity map of frameCount
     * entries. mapping_data is a run of 4-byte records, each holding two little-endian unsigned
     * 16-bit values (entry, replacement): bytes 03 00 0A 00 make entry 3 resolve to 10. Null data
     * leaves the identity map. Does nothing unless initRemap ran.
     */
    public final void loadRemap(int index, byte[] mapping_data) {
        if (remapEnabled) {
            if (remap[index] == null) {
                remap[index] = new short[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    remap[index][i] = (short) i;
                }
            }
            if (mapping_data == null) {
                return;
            }
            int offset = 0;
            while (offset < mapping_data.length) {
                int part_id = (mapping_data[offset++] & 0xff) + ((mapping_data[offset++] & 0xff) << 8);
                int img_id = (mapping_data[offset++] & 0xff) + ((mapping_data[offset++] & 0xff) << 8);
                remap[index][part_id] = (short) img_id;
            }
        }
    }

    /**
     * A negative index turns remapping off; any other index must name a table already filled by
     * loadRemap before the next paint.
     */
    public final void setRemapIndex(int index) {
        if (remapEnabled) {
            currentRemap = index;
        }
    }

    /**
     * Sections are read strictly in stream order, and bits of the 32-bit flags word decide which
     * optional fields exist, so writer and reader must agree on every bit. A thrown exception
     * stops parsing, is passed to ErrorRecorder, and leaves the arrays built so far in place.
     */
    public final void read(DataInputStream dis) {
        try {
            System.gc();
            GameCanvas.readS16(dis);
            flags = GameCanvas.readU32(dis);
            frameCount = GameCanvas.readU16(dis);
            // Tracks the largest color index seen; after the increment below it is the number of
            // palette groups, and it stays 1 when flag 4 is absent.
            int nColor = 0;
            if (frameCount > 0) {
                if ((flags & 4) != 0) {
                    colorIndex = new byte[frameCount];
                }
                if ((flags & 2) != 0) {
                    offsetX = new byte[frameCount];
                    offsetY = new byte[frameCount];
                }
                partWidth = new short[frameCount];
                partHeight = new short[frameCount];
                ensureBuffers(frameCount);
                for (int i = 0; i < frameCount; i++) {
                    byte tmp_color_type;
                    // The marker byte is always consumed. 0xff makes the entry an outline
                    // rectangle and 0xfe a filled one, each followed by a 32-bit color. Any other
                    // value keeps type 0, and only type 0 entries carry offsets and a color index.
                    // Every entry then ends with width and height.
                    if (((tmp_color_type = dis.readByte()) & 0xFF) == 0xff) {
                        partColorType[i] = 1;
                        partColors[i] = GameCanvas.readU32(dis);
                    } else if ((tmp_color_type & 0xFF) == 0xfe) {
                        partColorType[i] = 2;
                        partColors[i] = GameCanvas.readU32(dis);
                    }
                    if (partColorType[i] == 0) {
                        if ((flags & 2) != 0) {
                            offsetX[i] = dis.readByte();
                            offsetY[i] = dis.readByte();
                        }
                        if ((flags & 4) != 0) {
                            colorIndex[i] = dis.readByte();
                            if (colorIndex[i] > nColor) {
                                nColor = colorIndex[i];
                            }
                        }
                    }
                    partWidth[i] = GameCanvas.readS16(dis);
                    partHeight[i] = GameCanvas.readS16(dis);
                }
            }
            nColor++;
            int n_frame_part;
            if ((n_frame_part = GameCanvas.readU16(dis)) > 0) {
                partImageIndex = new short[n_frame_part];
                partDx = new byte[n_frame_part];
                partDy = new byte[n_frame_part];
                partFlags = new byte[n_frame_part];
                if ((flags & 0x4000) != 0) {
                    partPalette = new byte[n_frame_part];
                }

                for (int i = 0; i < n_frame_part; i++) {
                    if ((flags & 0x200) != 0) {
                        partImageIndex[i] = (short) GameCanvas.readU16(dis);
                    } else {
                        partImageIndex[i] = (short) dis.readUnsignedByte();
                    }
                    partDx[i] = dis.readByte();
                    partDy[i] = dis.readByte();

                    if ((flags & 0x4000) != 0) {
                        partPalette[i] = dis.readByte();
                    }
                    partFlags[i] = dis.readByte();

                    // The top two bits of the part flags extend the image index to 10 bits: flags
                    // 0x40 with index 5 gives 5 + 256 = 261.
                    partImageIndex[i] += (partFlags[i] & 0xC0) << 2;
                }
                // Per-part palettes survive only for type values whose bit is set in this mask and
                // that are below 200. For all other types flag 0x4000 is cleared, so paintPart
                // never reads partPalette.
                if ((0x1a43360L & (1L << type)) == 0L || type >= 200) {
                    flags &= -16385;
                    partPalette = null;
                }
            }
            if ((flags & 0x8000) != 0) {
                extraData = new byte[GameCanvas.readU16(dis) * 4];
                dis.readFully(extraData);
            }
            int n_frame;
            // Each frame stores a part count, a skipped byte and the index of its first part in
            // the frame-part arrays. With flag 0x8000, partSpans becomes a running sum of one byte
            // per frame plus a final total: bytes 2, 3, 1 give 0, 2, 5, 6.
            if ((n_frame = GameCanvas.readU16(dis)) > 0) {
                partCount = new byte[n_frame];
                partStart = new short[n_frame];
                if ((flags & 0x8000) != 0) {
                    partSpans = new short[n_frame + 1];
                }
                short total = 0;
                for (int i = 0; i < n_frame; i++) {
                    partCount[i] = dis.readByte();
                    dis.readByte();
                    partStart[i] = GameCanvas.readS16(dis);
                    if ((flags & 0x8000) != 0) {
                        partSpans[i] = total;
                        total = (short) (total + dis.readByte());
                    }
                }
                if ((flags & 0x8000) != 0) {
                    partSpans[partSpans.length - 1] = total;
                }
                // Four bytes per frame: signed x and y offsets, then unsigned width and height, in
                // the layout computeFrameBounds reads.
                frameBoxes = new byte[n_frame << 2];
                dis.readFully(frameBoxes);
            }
            int n_frame_module = GameCanvas.readU16(dis);
            // Each entry holds five bytes: the frame id low byte, the byte getModuleId returns,
            // signed x and y offsets, and a flags byte. The low bits of that flags byte combine
            // with the view flags, and its top two bits extend the frame id.
            moduleData = new byte[n_frame_module * 5];
            if (n_frame_module > 0) {
                dis.readFully(moduleData);
            }
            int n_module = GameCanvas.readU16(dis);
            frameModuleCount = new byte[n_module];
            frameFirstModule = new short[n_module];
            if (n_module > 0) {
                // Each sequence holds a count, a skipped byte and the index of its first module
                // entry; entries of one sequence are consecutive.
                for (int i = 0; i < n_module; i++) {
                    frameModuleCount[i] = dis.readByte();
                    dis.readByte();
                    frameFirstModule[i] = GameCanvas.readS16(dis);
                }
            }
            // With no image entries there is nothing to draw, so the image and pixel sections are
            // not read.
            if (frameCount <= 0) {
                System.gc();
                return;
            }
            // Embedded-sheet branch with one PNG per sheet. Each palette variant is the same PNG
            // bytes with the palette block copied in at offset 41 and the alpha block at 49 plus
            // the palette block length. An existing images array and existing variants are kept,
            // so a repeated read does not recreate them.
            if ((flags & 0x20000000) != 0) {
                int j = dis.readUnsignedByte();
                if (images == null) {
                    images = new Image[j][];
                }
                for (int k = 0; k < j; k++) {
                    int png_size = GameCanvas.readS16(dis) & 0xFFFF;
                    byte[] png_data = new byte[png_size];
                    dis.readFully(png_data);
                    int n_palette;
                    if ((n_palette = dis.readUnsignedByte()) == 0) {
                        images[k] = new Image[1];
                        images[k][0] = Image.createImage(png_data, 0, png_data.length);
                        n_palette = 1;
                    } else {
                        if (images[k] == null) {
                            images[k] = new Image[n_palette];
                        }
                        int palette_size = dis.readUnsignedByte();
                        // A palette size byte of 0 stands for 256 entries.
                        if (palette_size == 0) {
                            palette_size = 256;
                        }
                        for (int l = 0; l < n_palette; l++) {
                            System.gc();
                            byte[] palette;
                            int size = palette_size * 3 + 4;
                            palette = new byte[size];
                            dis.readFully(palette);
                            System.arraycopy(palette, 0, png_data, 41, size);

                            byte[] alpha = new byte[palette_size + 4];
                            dis.readFully(alpha);
                            System.arraycopy(alpha, 0, png_data, 49 + size, alpha.length);
                            if (images[k][l] == null) {
                                images[k][l] = Image.createImage(png_data, 0, png_data.length);
                            }
                        }

                    }
                    // maxColors keeps the largest variant count of any sheet, which selectCache
                    // multiplies by frameCount.
                    if (n_palette > maxColors) {
                        maxColors = n_palette;
                    }
                }

                return;
            }

            if ((flags & 0x1000000) == 0) {
                return;
            }
            short pFormat;
            if ((pFormat = GameCanvas.readS16(dis)) == -1) {
                return;
            }
            // Indexed as [color index][variant][color]; each color index gets its own variant
            // count. Only format 0x4444 fills the colors, and other formats leave them zero.
            palettes = new int[nColor][16][];
            for (int i = 0; i < nColor; i++) {
                int postrCount = dis.readUnsignedByte();
                palettes[i] = new int[postrCount][];
                if (postrCount > maxColors) {
                    maxColors = postrCount;
                }
                if (postrCount > 0) {
                    int colors = dis.readUnsignedByte();
                    if (type == 25) {
                        System.out.println("colors = " + colors + "    " + nColor);
                    }
                    for (int j = 0; j < postrCount; j++) {
                        palettes[i][j] = new int[colors];
                        if (pFormat == 0x4444) {
                            for (int k = 0; k < colors; k++) {
                                int a;
                                // expand 4-bit ARGB channels to 8 bits each
                                if (((a = GameCanvas.readU16(dis)) & 0xf000) != 0xf000) {
                                    hasTransparency = true;
                                }
                                // Each nibble is doubled into a byte: 0xF80C becomes 0xFF8800CC.
                                palettes[i][j][k] = ((a & 0xf000) << 16) | ((a & 0xf000) << 12) | ((a & 0xf00) << 12) | ((a & 0xf00) << 8) | ((a & 0xf0) << 8) | ((a & 0xf0) << 4) | ((a & 0xf) << 4) | (a & 0xf);
                            }
                        }

                    }
                }
            }
            // The loop counts the bits needed for the largest palette index. 16 colors give 15,
            // four shifts, shift 4 and mask 15; 5 colors give 4, shift 3 and mask 7. Every color
            // index needs at least one palette here.
            if (maxColors > 0) {
                pixelFormat = GameCanvas.readS16(dis);
                indexMask = new int[nColor];
                indexShift = new int[nColor];
                for (int i = 0; i < nColor; i++) {
                    if (pixelFormat == 0x64f0) {
                        int n_color = palettes[i][0].length - 1;
                        indexMask[i] = 1;
                        indexShift[i] = 0;
                        while (n_color != 0) {
                            n_color >>= 1;
                            indexMask[i] <<= 1;
                            indexShift[i]++;
                        }
                        indexMask[i]--;
                    }
                }
            }
            // Length-prefixed pixel blocks, one per image entry, are joined into pixelData, with
            // pixelOffsets holding each start: lengths 10 and 6 give offsets 0 and 10 in 16 bytes.
            if (frameCount > 0) {
                pixelOffsets = new int[frameCount];
                byte[][] buffers = new byte[frameCount][];
                int pixelsize = 0;
                for (int i = 0; i < frameCount; i++) {
                    int n_pix = GameCanvas.readU16(dis);
                    buffers[i] = new byte[n_pix];
                    dis.readFully(buffers[i], 0, n_pix);
                    pixelOffsets[i] = pixelsize;
                    pixelsize += n_pix;
                }
                pixelData = new byte[pixelsize];
                for (int i = 0; i < frameCount; i++) {
                    System.arraycopy(buffers[i], 0, pixelData, pixelOffsets[i], buffers[i].length);
                }
            }
            System.gc();
            return;
        } catch (Exception exception) {
            ErrorRecorder.recordFirstError(exception, "ASprite.Load()");
        }
    }

    /**
     * Drops the parsed tables and pixel data. type, images, maxColors, hasTransparency, remap
     * tables, cache placement and the color-type buffers are left as they are; ensureBuffers
     * reuses those buffers.
     */
    public final void reset() {
        flags = 0;
        frameCount = 0;
        colorIndex = null;
        offsetY = offsetX = null;
        partHeight = partWidth = null;
        partImageIndex = null;
        partFlags = partDy = partDx = null;
        partPalette = null;
        extraData = null;
        partCount = null;
        partSpans = partStart = null;
        frameBoxes = null;
        moduleData = null;
        frameModuleCount = null;
        frameFirstModule = null;
        palettes = null;
        pixelFormat = 0;
        pixelOffsets = null;
        pixelData = null;
    }


    /**
     * After this the next embedded-sheet read allocates a fresh sheet array instead of keeping old
     * images.
     */
    public final void clearImages() {
        images = null;
    }

    /**
     * Returns byte 1 of entry j in sequence i.
     */
    public final int getModuleId(int i_tmp, int j_tmp) {
        int idx = i_tmp;
        int j = j_tmp;
        return moduleData[(frameFirstModule[idx] + j) * 5 + 1] & 0xFF;
    }

    public final int getFrameModuleCount(int i) {
        int idx = i;
        return frameModuleCount[idx] & 0xFF;
    }

    /**
     * Returns the third box byte of frame i, the value computeFrameBounds treats as width.
     */
    public final int getFrameExtra(int i) {
        int idx = i;
        return frameBoxes[(idx << 2) + 2] & 0xFF;
    }

    /**
     * Returns the entry's frame id, with byte 0 as the low bits and bits 6-7 of byte 4 as bits
     * 8-9: byte 0 0x05 and byte 4 0x80 give 0x205.
     */
    public final int getModuleFlags(int i_tmp, int j_tmp) {
        int i = i_tmp;
        int j = j_tmp;
        int n_res;
        return n_res = (moduleData[(i = (frameFirstModule[i] + j) * 5)] & 0xFF) | ((moduleData[i + 4] & 0xC0) << 2);
    }

    /**
     * Uses the same entry lookup as paintModule. It moves the reference point by the entry offset,
     * added when the axis is mirrored and subtracted otherwise, and passes the view flags XORed
     * with the low nibble of the entry flags.
     */
    public final void computeModuleBounds(
            int[] bounds,
            int i_tmp,
            int j_tmp,
            int fobj_x_tmp,
            int fobj_y_tmp,
            int flag_view_tmp,
            int refpixel_x_tmp,
            int refpixel_y_tmp) {
        int i = i_tmp;
        int j = j_tmp;
        int fobj_x = fobj_x_tmp;
        int fobj_y = fobj_y_tmp;
        int flag_view = flag_view_tmp;
        int refpixel_x = refpixel_x_tmp;
        int refpixel_y = refpixel_y_tmp;
        int n_res;
        n_res = (moduleData[(i = (frameFirstModule[i] + j) * 5)] & 0xFF)
                | ((moduleData[i + 4] & 0xC0) << 2);
        int ref_x = (flag_view & 1) != 0
                ? refpixel_x + moduleData[i + 2]
                : refpixel_x - moduleData[i + 2];
        int ref_y = (flag_view & 2) != 0
                ? refpixel_y + moduleData[i + 3]
                : refpixel_y - moduleData[i + 3];
        computeFrameBounds(
                bounds,
                n_res,
                fobj_x,
                fobj_y,
                flag_view ^ (moduleData[i + 4] & 0xF),
                ref_x,
                ref_y);
    }

    /**
     * Positions and results use 8 fraction bits, while the box and reference are whole pixels.
     * Example with fobj_x 2560 (10 px), reference 0, ox -2 and w 8: unmirrored, ref_x is 2 and the
     * box runs 8 to 16 px; mirrored, ref_x is 6 and it runs 4 to 12 px.
     */
    public final void computeFrameBounds(
            final int[] bounds,
            int i_tmp,
            int fobj_x_tmp,
            int fobj_y_tmp,
            int flag_view_tmp,
            int refpixel_x_tmp,
            int refpixel_y_tmp) {

        int i = i_tmp << 2;
        final int fobj_x = fobj_x_tmp;
        final int fobj_y = fobj_y_tmp;
        final int flag_view = flag_view_tmp;
        final int refpixel_x = refpixel_x_tmp;
        final int refpixel_y = refpixel_y_tmp;
        final byte ox = frameBoxes[i++];
        final byte oy = frameBoxes[i++];
        final int w = frameBoxes[i++] & 0xff;
        final int h = frameBoxes[i] & 0xff;
        final int ref_x = (flag_view & 1) != 0 ? refpixel_x + (ox + w) : refpixel_x - ox;
        final int ref_y = (flag_view & 2) != 0 ? refpixel_y + (oy + h) : refpixel_y - oy;

        bounds[0] = fobj_x - (ref_x << 8);
        bounds[1] = fobj_y - (ref_y << 8);
        bounds[2] = bounds[0] + (w << 8);
        bounds[3] = bounds[1] + (h << 8);
    }

    /**
     * Gives a box starting at the origin, using only the low 8 bits of the entry size, in the same
     * 8-fraction-bit units.
     */
    public final void computePartBounds(final int[] bounds, final int i, final int fobj_x, final int fobj_y) {
        bounds[0] = fobj_x;
        bounds[1] = fobj_y;
        bounds[2] = fobj_x + ((partWidth[i] & 0xff) << 8);
        bounds[3] = fobj_y + ((partHeight[i] & 0xff) << 8);
    }

    /**
     * Positions here are whole pixels. The whole entry flags byte is XORed into the view flags,
     * while computeModuleBounds keeps only its low nibble.
     */
    public final void paintModule(final Graphics g, int i_tmp, int j_tmp, int fobj_x_tmp, int fobj_y_tmp, int flag_view_tmp, int refpixel_x_tmp, int refpixel_y_tmp) {

        int i = i_tmp;
        int j = j_tmp;
        final int fobj_x = fobj_x_tmp;
        final int fobj_y = fobj_y_tmp;
        final int flag_view = flag_view_tmp;
        final int refpixel_x = refpixel_x_tmp;
        final int refpixel_y = refpixel_y_tmp;
        final int part_id = (moduleData[(i = (frameFirstModule[i] + j) * 5)] & 0xFF)
                | ((moduleData[i + 4] & 0xC0) << 2);
        final int dx = (flag_view & 1) != 0 ? moduleData[i + 2] + refpixel_x : refpixel_x - moduleData[i + 2];
        final int dy = (flag_view & 2) != 0 ? moduleData[i + 3] + refpixel_y : refpixel_y - moduleData[i + 3];

        paintFrame(g, part_id, fobj_x - dx, fobj_y - dy, (flag_view ^ moduleData[i + 4]));
    }

    /**
     * Frame ids past the table, or frames with zero parts, draw nothing. Parts are drawn in stored
     * order, so later parts cover earlier ones.
     */
    public final void paintFrame(final Graphics g, final int i, final int fobj_x, final int fobj_y, final int flag_view) {
        if (i >= partCount.length) {
            return;
        }
        final int n;
        if ((n = partCount[i] & 0xff) <= 0) {
            return;
        }
        for (int j = 0; j < n; j++) {
            paintPart(g, i, j, fobj_x, fobj_y, flag_view);
        }
    }

    private void paintPart(Graphics g, int i, int j_tmp, int fobj_x_tmp, int fobj_y_tmp, int flag_view) {
        int j = j_tmp;
        int fobj_x = fobj_x_tmp;
        int fobj_y = fobj_y_tmp;
        int k = partStart[i] + j;
        if ((flag_view & 1) != 0) {
            fobj_x -= partDx[k];
        } else {
            fobj_x += partDx[k];
        }
        if ((flag_view & 2) != 0) {
            fobj_y -= partDy[k];
        } else {
            fobj_y += partDy[k];
        }
        int j1 = partImageIndex[k];
        int region_id = j1;
        int tmp_flag_1 = partFlags[k] & 0xff;
        // Writes the shared currentPalette read by paintRegion. This is skipped when view flag
        // 0x10 is set, which nested frames inherit from the part flags below, so a nested frame
        // keeps the palette chosen by its parent part.
        if ((flags & 0x4000) != 0 && (flag_view & 0x10) == 0) {
            int tmp_id_palette = partPalette[k] & 0xff;
            if (colorRemap != null) {
                tmp_id_palette = colorRemap[tmp_id_palette];
            }
            currentPalette = tmp_id_palette;
        }
        // Nested frame references are never remapped. region_id keeps the original id because
        // paintRegion remaps it itself, while the remapped j1 supplies the size used below.
        if (remapEnabled && (tmp_flag_1 & 0x10) == 0 && currentRemap >= 0) {
            j1 = remap[currentRemap][j1];
        }
        if ((tmp_flag_1 & 0x10) != 0) {
            paintFrame(g, j1, fobj_x, fobj_y, (tmp_flag_1 & 0xf0) | (flag_view ^ tmp_flag_1 & 0xf));
            return;
        }
        if (j1 >= partWidth.length) {
            return;
        }
        // Mirroring pulls the origin back by the drawn extent so the mirrored image covers the
        // same span. A 12-pixel-wide part mirrored in x moves 12 left; with rotation bit 4 the
        // height is used instead.
        if ((flag_view & 1) != 0) {
            if ((tmp_flag_1 & 4) != 0) {
                fobj_x -= partHeight[j1] & 0xff;
            } else {
                fobj_x -= partWidth[j1] & 0xff;
            }
        }
        if ((flag_view & 2) != 0) {
            if ((tmp_flag_1 & 4) != 0) {
                fobj_y -= partWidth[j1] & 0xff;
            } else {
                fobj_y -= partHeight[j1] & 0xff;
            }
        }
        int tmp_flag_2 = flag_view;
        // Applies only when the view flags are exactly 1 and the whole part flags byte is 4 to 7.
        // The horizontal mirror is then swapped for a vertical one before combining: view 1 with
        // part flags 4 gives 2 ^ 4 = 6 rather than 5.
        if ((flag_view ^ 1) == 0 && ((tmp_flag_1 ^ 4) == 0 || (tmp_flag_1 ^ 5) == 0 || (tmp_flag_1 ^ 6) == 0 || (tmp_flag_1 ^ 7) == 0)) {
            tmp_flag_2 = 2;
        }
        paintRegion(g, region_id, fobj_x, fobj_y, (tmp_flag_1 & 0xf0) | (tmp_flag_2 ^ tmp_flag_1 & 0xf));
    }

    public final void paintRegion(Graphics g, int i, int fobj_x, int fobj_y, int flag_view) {
        if (remapEnabled && currentRemap >= 0) {
            i = remap[currentRemap][i];
        }
        int palatte_id;
        // Types 0 and 17 always map through paletteMap, and types 1 and 2 do so only when
        // paletteMap is set and sheets are embedded. A negative map value hides the entry, and all
        // other types keep the current palette.
        if ((paletteMap != null && (flags & 0x20000000) != 0
                || type == 0 || type == 17) && (type == 17 || type == 2 || type == 1 || type == 0 || type == 17)) {
            if (paletteMap[palatte_id = colorIndex[i]] < 0) {
                return;
            }
            currentPalette = paletteMap[palatte_id];
        }
        // These static fields are shared by all sprites and are overwritten by each draw and
        // decode.
        drawWidth = partWidth[i] & 0xff;
        drawHeight = partHeight[i] & 0xff;
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        if (partColorType[i] == 2) {
            g.setColor(partColors[i]);
            g.fillRect(fobj_x, fobj_y, drawWidth, drawHeight);
            return;
        }
        // Per MIDP, drawRect covers one pixel more than the given width and height, unlike
        // fillRect.
        if (partColorType[i] == 1) {
            g.setColor(partColors[i]);
            g.drawRect(fobj_x, fobj_y, drawWidth, drawHeight);
            return;
        }
        if (partColorType[i] != 0) {
            return;
        }
        Image tmp_img = null;
        if (images != null) {
            // read keeps one PNG sheet per color index, each with its palette variants.
            palatte_id = (flags & 4) != 0 ? colorIndex[i] : 0;
            if (images[palatte_id] != null) {
                tmp_img = images[palatte_id][currentPalette];
            }
        } else if (cacheIndex >= 0) {
            // Each sprite owns slots cacheBase to cacheBase + maxColors*frameCount - 1: with
            // cacheBase 40, frameCount 30, palette 2 and entry 5, the slot is 105. On a miss, the
            // ring entry at the cursor loses its image, records this slot, and the cursor advances
            // modulo capacity.
            drawPalette = currentPalette;
            final int cache_slot = i + cacheBase + (drawPalette * frameCount);
            if (cachedImages[cacheIndex][cache_slot] == null) {
                // evict the oldest entry of this cache's ring before reusing its slot
                palatte_id = cacheCursor[cacheIndex];
                final short i_img;
                if ((i_img = cacheKeys[cacheIndex][palatte_id]) >= 0) {
                    cachedImages[cacheIndex][i_img] = null;
                }
                cacheKeys[cacheIndex][palatte_id] = (short) cache_slot;
                cacheCursor[cacheIndex] = (cacheCursor[cacheIndex] + 1) % cacheCapacity[cacheIndex];
                final int[] tmp_argb;
                // A null decode draws nothing, though the ring entry has already been taken.
                if ((tmp_argb = decodePixels(i)) == null) {
                    return;
                }
                cachedImages[cacheIndex][cache_slot] =
                        Image.createRGBImage(tmp_argb, drawWidth, drawHeight, hasTransparency);
            }
            tmp_img = cachedImages[cacheIndex][cache_slot];
        }
        int n_frame_width = drawWidth;
        int n_frame_height = drawHeight;
        int cx = 0;
        int cy = 0;

        // Embedded sheets crop the part at offsetX and offsetY with the part's size. Decoded
        // images are drawn whole.
        if ((flags & 0x20000000) != 0) {
            cx = offsetX[i] & 0xff;
            cy = offsetY[i] & 0xff;
        } else {
            n_frame_width = tmp_img.getWidth();
            n_frame_height = tmp_img.getHeight();
        }
        // The numbers are MIDP Sprite transform codes, with view bit 1 for x mirror, 2 for y
        // mirror and 4 for rotation: x alone gives 2 (TRANS_MIRROR), rotation alone gives 5
        // (TRANS_ROT90), and all three give 6 (TRANS_ROT270).
        if ((flag_view & 1) != 0) {
            if ((flag_view & 2) != 0) {
                if ((flag_view & 4) != 0) {
                    g.drawRegion(tmp_img, cx, cy, n_frame_width, n_frame_height, 6, fobj_x, fobj_y, 0);
                } else {
                    g.drawRegion(tmp_img, cx, cy, n_frame_width, n_frame_height, 3, fobj_x, fobj_y, 0);
                }
            } else if ((flag_view & 4) != 0) {
                g.drawRegion(tmp_img, cx, cy, n_frame_width, n_frame_height, 7, fobj_x, fobj_y, 0);
            } else {
                g.drawRegion(tmp_img, cx, cy, n_frame_width, n_frame_height, 2, fobj_x, fobj_y, 0);
            }
        } else if ((flag_view & 2) != 0) {
            if ((flag_view & 4) != 0) {
                g.drawRegion(tmp_img, cx, cy, n_frame_width, n_frame_height, 4, fobj_x, fobj_y, 0);
            } else {
                g.drawRegion(tmp_img, cx, cy, n_frame_width, n_frame_height, 1, fobj_x, fobj_y, 0);
            }
        } else if ((flag_view & 4) != 0) {
            g.drawRegion(tmp_img, cx, cy, n_frame_width, n_frame_height, 5, fobj_x, fobj_y, 0);
        } else {
            g.drawRegion(tmp_img, cx, cy, n_frame_width, n_frame_height, 0, fobj_x, fobj_y, 0);
        }
    }

    /**
     * Writes into the static scratch array, so width times height must fit its 3000 ints and the
     * result is overwritten by the next decode. Only pixel format 0x64f0 writes pixels.
     */
    private int[] decodePixels(int binimg_id) {
        final int[] pixel_buffer = scratch;
        int[] color_list = null;
        // Types 1 and 2 choose the variant through paletteMap and return null for negative
        // entries. Others use currentPalette, from palette group 0 when flag 4 is absent.
        if ((flags & 4) != 0) {
            if (type == 2 || type == 1) {
                byte b = colorIndex[binimg_id];
                if (paletteMap[b] < 0) {
                    return null;
                }
                drawPalette = paletteMap[b];
                color_list = palettes[b][drawPalette];
            } else {
                color_list = palettes[colorIndex[binimg_id]][drawPalette = currentPalette];
            }
        } else {
            color_list = palettes[0][drawPalette = currentPalette];
        }
        if (color_list == null) {
            return null;
        }
        drawWidth = partWidth[binimg_id] & 0xff;
        drawHeight = partHeight[binimg_id] & 0xff;
        final byte[] buf = pixelData;
        final int color = (drawWidth) * (drawHeight);
        int x_offset = 0;
        int i = pixelOffsets[binimg_id];
        if (pixelFormat == (short) 0x64f0) {
            byte b = (flags & 4) != 0 ? colorIndex[binimg_id] : 0;
            // run-length data: low bits pick the color, high bits give the extra repeat count
            while (x_offset < color && i < buf.length) {
                int i_tmp;
                i_tmp = buf[i++] & 0xff;
                int p4flags_tmp = 0, c;
                c = color_list[i_tmp & indexMask[b]];
                // With shift 4 and mask 15, byte 0x23 gives color 3 repeated 2 + 1 = 3 times.
                for (int j = i_tmp >> indexShift[b]; p4flags_tmp <= j; p4flags_tmp++) {
                    pixel_buffer[x_offset++] = c;
                }
            }
        }
        return pixel_buffer;
    }

    /**
     * Call this after every selectCache for cache n, because the image array is sized from
     * cacheSize[n]. A negative capacity means the full size, so nothing is evicted. Keys of -1
     * mark empty ring entries, and the cursor is not reset.
     */
    public static void initCache(int n, int capacity) {
        if (capacity < 0) {
            capacity = cacheSize[n];
        }
        cacheCapacity[n] = capacity;
        cacheKeys[n] = new short[capacity];
        for (int i = 0; i < cacheKeys[n].length; i++) {
            cacheKeys[n][i] = -1;
        }
        cachedImages[n] = new Image[cacheSize[n]];
    }

    /**
     * Zeroes the reserved size as well, so sprites must call selectCache again before the cache is
     * rebuilt.
     */
    public static void releaseCache(int n) {
        cacheKeys[n] = null;
        cacheCursor[n] = 0;
        cacheCapacity[n] = 0;
        cachedImages[n] = null;
        cacheSize[n] = 0;
    }

    /**
     * Empties cache n but keeps its sizes and cursor; initCache must have run first.
     */
    public static void clearCache(int n) {
        for (int i = 0; i < cacheKeys[n].length; i++) {
            cacheKeys[n][i] = -1;
        }
        for (int i = 0; i < cachedImages[n].length; i++) {
            cachedImages[n][i] = null;
        }
    }

    /**
     * Reserves maxColors*frameCount slots after those already taken: with cache 0 at size 100,
     * maxColors 3 and frameCount 20, cacheBase becomes 100 and the size 160.
     */
    public final void selectCache(int cacheId) {
        cacheBase = cacheSize[cacheId];
        final int[] cacheSize1 = cacheSize;
        cacheSize1[cacheId] += (maxColors) * (frameCount);
        cacheIndex = cacheId;
    }
    public int type = -1;
    /**
     * Shared decode buffer for decodePixels.
     */
    public static int[] scratch = new int[3000];
    public int flags, frameCount;
    public byte[] colorIndex, offsetX, offsetY;
    public short[] partWidth, partHeight;
    public byte[] partCount;
    public short[] partStart;
    public byte[] frameBoxes;
    public byte[] extraData;
    public short[] partSpans;
    public short[] partImageIndex;
    public byte[] partDx, partDy, partFlags, partPalette, frameModuleCount;
    public short[] frameFirstModule;
    public byte[] moduleData;
    public int[][][] palettes;
    public int maxColors, currentPalette;
    public boolean hasTransparency;
    public short pixelFormat;
    public int[] indexMask, indexShift;
    public byte[] pixelData;
    public int[] pixelOffsets;
    public Image[][] images;
    /**
     * Shared map from color index to palette variant; a negative value hides entries of that
     * color.
     */
    public static byte[] paletteMap;
    /**
     * Optional shared map applied to per-part palette ids before they become currentPalette.
     */
    public static byte[] colorRemap;
    public short[][] remap;
    private int currentRemap, remapCount = 0;
    public boolean remapEnabled = false;
    public boolean loaded;
    public int[] partColors;
    public byte[] partColorType;
    public static int drawWidth, drawHeight, drawPalette;
    /**
     * Four shared caches indexed by cache id: decoded images, ring keys, reserved sizes, ring
     * cursors and ring capacities.
     */
    public static Image[][] cachedImages = new Image[4][];
    public static short[][] cacheKeys = new short[4][];
    public static int[] cacheSize = new int[4];
    public static int[] cacheCursor = new int[4];
    public static int[] cacheCapacity = new int[4];
    public int cacheBase;
    /**
     * Stays -1 when no cache was selected, in which case paintRegion skips the cache path.
     */
    public int cacheIndex = -1;
}
