package com.norvanix.media.output.mpegts;

import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Формирует MPEG-TS поток: PAT, PMT таблицы и PES пакеты источников, разбитые на TS пакеты по 188 байт.
 * Результат накапливается в буфере и сохраняется в файл методом flush.
 */
public class Writer {

    private static final Logger log = LoggerFactory.getLogger(Writer.class);
    /**
     * Стандартный размер TS пакета
     */
    private static final int PACKET_SIZE = 188;
    /**
     * Тип потока AVC видео
     */
    public static final byte STREAM_TYPE_AVC = 0x1b;
    /**
     * Тип потока AAC аудио
     */
    public static final byte STREAM_TYPE_AAC = 0x0f;
    /**
     * источники
     */
    protected List<Source> sources;
    /**
     * PID пакетов, несущих PCR
     */
    private short pcrPID;
    /**
     * Признак отправки PCR, он устанавливается в true в начале записи каждого фрагмента, поскольку PCR должны
     * присутствовать в каждом фрагменте и сбрасывается в false, как только PCR был вложен в пакет
     */
    private boolean sendPcr = true;
    /**
     * Продолжающийся счетчик для пакетного идентификатора 0
     */
    private byte patCounter = 0;
    /**
     * Продолжающийся счетчик для пакетного идентификатора 0x1E0. Используется для PMT
     */
    private byte pmtCounter = 0;
    /**
     * Таблица CRC
     */
    private int[] crcTable = new int[256];
    /**
     * output bytes buffer
     */
    private ByteArrayOutputStream outputBuff;
    /**
     * An output packet buffer
     */
    private final byte[] buffer = new byte[PACKET_SIZE];

    /**
     * List order defines PIDs: entry i goes out on PID 0x01E1 + i, and entry 0 carries the PCR.
     * The size check is an assert, so it runs only with assertions enabled.
     */
    public Writer(List<Source> sources) {
        this.outputBuff = new ByteArrayOutputStream();
        this.sources = sources;
        assert sources.size() > 0;
        initCrcTable();
    }

    /**
     * Leaves sources and the output buffer null, so only methods that use neither, such as crc32,
     * work on an instance built this way.
     */
    public Writer() {
        initCrcTable();
    }

    public void writePAT() throws IOException {

        // Single-program PAT pointing program 1 at PMT PID 0x01E0. Section length 0x0D = 13: 5
        // header bytes after the length field, one 4-byte program entry and the 4-byte CRC.
        byte[] pat = new byte[]{
                /* TS Packet Header */
                (byte) 0x47, // 0 sync byte
                (byte) 0x40, // 1 payload_unit_start_indicator, PID = 0x00
                (byte) 0x00, // 2 PID
                (byte) 0x10, // 3 только payload, счетчик непрерывности
                (byte) 0x00, // 4 pointer_field
                /* PAT */
                (byte) 0x00, //  5. table_id
                (byte) 0xB0, //  6. section_syntax_indicator & section length
                (byte) 0x0D, //  7. section length
                (byte) 0x00, //  8. transport stream id
                (byte) 0x00, //  9. transport stream id
                (byte) 0xC1, // 10. version
                (byte) 0x00, // 11. section number
                (byte) 0x00, // 12. last section
                (byte) 0x00, // 13. program Num
                (byte) 0x01, // 14. program Num
                (byte) 0xE1, // 15. PMT pid
                (byte) 0xE0, // 16. PMT pid = 0x01E0
                (byte) 0x00, // 17. CRC32
                (byte) 0x00, // 18. CRC32
                (byte) 0x00, // 19. CRC32
                (byte) 0x00, // 20. CRC32
        };

        byte[] pkt = new byte[PACKET_SIZE];
        //устанавливаем остальные байты фрагмента в 0xFF
        for (int i = 0; i < PACKET_SIZE; i++) {
            pkt[i] = (byte) 0xFF;
        }
        //копируем заголовок и таблицу в пакет
        System.arraycopy(pat, 0, pkt, 0, pat.length);

        //значение счетчика
        pkt[3] |= patCounter;
        // The packet gets the value from before this update. The counter runs 0..15 and then
        // wraps, so the first PAT carries 0.
        patCounter = patCounter < 0x0F ? ++patCounter : 0x00;

        // The CRC covers table_id through the PMT PID (bytes 5..16) and fills the placeholders at
        // bytes 17..20.
        byte[] crc = crc32(pkt, 5, 12);
        for (int i = 0; i < 4; i++) {
            pkt[17 + i] = crc[i];
        }

        output(pkt);
    }

    /**
     * Must run before writeAU because it sets pcrPID. Until then no source PID matches, so no PCR
     * is written. All entries must fit in one packet: 17 + 5n + 4 <= 188, so at most 33 sources.
     */
    public void writePMT() throws IOException {

        byte[] pmt = new byte[]{
                /* TS пакет хедер */
                (byte) 0x47, // 0 sync byte
                (byte) 0x41, // 1 payload_unit_start_indicator, PID = 0x01E0
                (byte) 0xE0, // 2 PID
                (byte) 0x10, // 3 только payload, счетчик непрерывности
                (byte) 0x00, // 4 pointer_field
                (byte) 0x02, // 5 table_id
                (byte) 0xB0, // 6 section_syntax_indicator & section length
                (byte) 0x00, // 7 section length
                (byte) 0x00, // 8 program num
                (byte) 0x01, // 9 program num
                (byte) 0xC1, // 10 version
                (byte) 0x00, // 11 section number
                (byte) 0x00, // 12 last section number
                (byte) 0xE0, // 13 PCR_PID
                (byte) 0x00, // 14 PCR_PID
                (byte) 0xF0, // 15 program_info_length
                (byte) 0x00, // 16 program_info_length
        };

        byte[] pkt = new byte[PACKET_SIZE];
        for (int i = 0; i < PACKET_SIZE; i++) {
            pkt[i] = (byte) 0xFF;
        }
        System.arraycopy(pmt, 0, pkt, 0, pmt.length);

        //значение счетчика
        pkt[3] |= pmtCounter;
        pmtCounter = pmtCounter < 0x0F ? ++pmtCounter : 0x00;

        //each source takes 5 bytes elements
        //section header after the length field takes 9 bytes
        //each section ends with a 32-bit CRC hash
        int section_length = 5 * sources.size() + 4 + 9;
        // Example: one source gives 5 + 4 + 9 = 18. The high bits are ORed into byte 6 next to the
        // 0xB0 flags.
        pkt[6] |= (byte) (section_length >> 8);
        pkt[7] = (byte) (section_length & 0xFF);
        //PCR передается в пакетах первого источника
        pcrPID = 0x01E1;
        pkt[13] |= (byte) (pcrPID >> 8 & 0x1F);
        pkt[14] = (byte) (pcrPID & 0xFF);
        int idx = pmt.length;
        for (short i = 0; i < sources.size(); i++) {
            pkt[idx++] = sources.get(i).getType();
            //PID источника
            short pid = (short) (0x01E0 + i + 1);
            // The PID formula must match the one in writeAU. The top three bits of the high byte
            // are reserved and set to 1.
            pkt[idx++] = (byte) (pid >> 8 | 0xE0);
            pkt[idx++] = (byte) (pid & 0xFF);
            pkt[idx++] = (byte) 0xF0;
            pkt[idx++] = 0x00;
        }

        // The CRC spans 12 fixed bytes plus 5 per source, starting at table_id, and is written
        // right after them at 17 + 5n.
        byte[] crc = crc32(pkt, 5, 12 + sources.size() * 5);
        for (int i = 0; i < 4; i++) {
            pkt[17 + sources.size() * 5 + i] = crc[i];
        }

        output(pkt);
    }

    /**
     * Записывает access unit источника в TS пакеты.
     * <p>
     * pts в микросекундах
     *
     * @param data        данные access unit
     * @param pts         pts в микросекундах
     * @param dts         dts в микросекундах
     * @param sourceIndex индекс источника
     * @throws IOException
     */
    public void writeAU(byte[] data, long pts, long dts, short sourceIndex) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Write au " + data.length + " pts " + pts + " dts " + dts + " index " + sourceIndex);
        }
        //очистим данные буфера, устанавливая 0xFF
        for (int i = 0; i < buffer.length; i++) {
            // Prefilling with 0xFF lets the code below skip stuffing by advancing idx instead of
            // writing it.
            buffer[i] = (byte) 0xFF;
        }

        //заголовок пакета, уникальный для каждого типа источников
        Source source = sources.get(sourceIndex);
        // The header is 14 bytes without DTS or 19 with it.
        byte[] pes = getPESHeader(data, pts, dts, source);
        int fullPESLength = data.length + pes.length;

        if (log.isDebugEnabled()) {
            log.debug("PES length " + fullPESLength);
        }
        //PID источника: 0x01E0 + индекс + 1
        short pid = (short) (0x01E0 + sourceIndex + 1);
        // Every packet of this source, first or continuation, takes the next counter value.
        byte counter = source.incrementCounter();
        //адаптационное поле нужно для PCR или для заполнения неполного пакета
        boolean adaptationArea = (pid == pcrPID || (184 - fullPESLength) > 0);
        int idx = 0;
        buffer[idx++] = 0x47; // sync byte
        buffer[idx++] = (byte) (0x40 | pid >> 8); // payload_unit_start_indicator и старшие биты PID
        buffer[idx++] = (byte) (pid & 0xFF); // младший байт PID
        buffer[idx++] = (byte) ((adaptationArea ? 0x30 : 0x10) | counter); // адаптационное поле/payload и счетчик
        if (adaptationArea) {
            //PCR base в тактах 90 кГц, сдвинутый на 9 бит extension
            long pcr = pts * 9 / 100 << 9;
            //определяем размер адаптационного поля
            final int stuffingBytes;
            // stuffingBytes is the whole adaptation field including its length byte. If the PES
            // fits, the field fills the packet exactly: a 100-byte PES without PCR gives 188 - 100
            // - 4 = 84. Otherwise the minimum is used (8 with PCR, 2 without) and the payload
            // spills into continuation packets.
            if (pid == pcrPID && sendPcr) {
                //с PCR поле занимает минимум 8 байт
                if (PACKET_SIZE - fullPESLength - idx - 8 > 0) {
                    stuffingBytes = PACKET_SIZE - fullPESLength - idx;
                } else {
                    stuffingBytes = 8;
                }
            } else {
                if (PACKET_SIZE - fullPESLength - idx - 2 > 0) {
                    //минимальное значение поля равно 2
                    stuffingBytes = PACKET_SIZE - fullPESLength - idx;
                } else {
                    stuffingBytes = 2;
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("PCR " + pcr + " padding size " + stuffingBytes);
            }
            buffer[idx++] = (byte) (stuffingBytes - 1); // adaptation_field_length
            if ((pid == pcrPID) && sendPcr) {
                // Random access and PCR are flagged only in the first PCR-PID packet after a
                // flush.
                buffer[idx++] = (byte) 0x50; // флаги: random_access_indicator и PCR_flag
                //PCR base и extension
                buffer[idx++] = (byte) ((pcr >> 34) & 0xff);
                buffer[idx++] = (byte) ((pcr >> 26) & 0xff);
                buffer[idx++] = (byte) ((pcr >> 18) & 0xff);
                buffer[idx++] = (byte) ((pcr >> 10) & 0xff);
                buffer[idx++] = (byte) (0x7E | ((pcr & 0x200) >> 2) | ((pcr & 0x100) >> 8));
                buffer[idx++] = (byte) (pcr & 0xff);
                // Cleared so later packets in the same fragment carry no PCR. flush sets it back.
                sendPcr = false;
                //пустой заглушкой выступает значение 0xFF
                idx += stuffingBytes - 8;
            } else {
                buffer[idx++] = 0; // флаги
                //остаток поля заполнен 0xFF
                idx += stuffingBytes - 2;
            }
        }

        System.arraycopy(pes, 0, buffer, idx, pes.length);
        idx += pes.length;

        int dataSize = PACKET_SIZE - idx;
        int dataOffset = data.length;
        // The first packet takes as much data as fits after the headers, and the rest goes to
        // continuation packets.
        if (data.length > dataSize) {
            dataOffset = dataSize;
        }
        System.arraycopy(data, 0, buffer, idx, dataOffset);

        // output copies the bytes into the stream, so buffer can be reused for the next packet.
        output(buffer);
        //остальные данные пишем в следующие пакеты
        for (int offset = dataOffset; offset < data.length; ) {
            //последний пакет дополняется адаптационным полем
            boolean lastPortion = data.length - offset < 184;
            //заглушка из 0xFF
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (byte) 0xFF;
            }
            counter = source.incrementCounter();
            idx = 0;
            buffer[idx++] = 0x47; // sync byte
            // Continuation packets leave payload_unit_start_indicator clear.
            buffer[idx++] = (byte) ((pid >> 8) & 0x1F); // старшие биты PID
            buffer[idx++] = (byte) (pid & 0xFF); // младший байт PID
            buffer[idx++] = (byte) ((lastPortion ? 0x30 : 0x10) | counter); // адаптационное поле/payload и счетчик
            // Exactly 184 remaining bytes fill a packet with no adaptation field.
            if (lastPortion) {
                // Example: 100 bytes left gives 84, so the 4-byte header, the field and the data
                // total 188.
                int stuffingSize = 184 - (data.length - offset);
                if (log.isDebugEnabled()) {
                    log.debug("Last portion padding size " + stuffingSize);
                }
                buffer[idx++] = (byte) (stuffingSize - 1);
                // When only 1 byte is needed, the field is a single zero length byte with no
                // flags.
                if (stuffingSize >= 2) {
                    //flags 1 byte
                    buffer[idx++] = 0x00;
                    idx += stuffingSize - 2;
                }
            }
            dataSize = PACKET_SIZE - idx;
            dataOffset = data.length - offset;
            if (dataOffset > dataSize) {
                dataOffset = dataSize;
            }
            System.arraycopy(data, offset, buffer, idx, dataOffset);
            output(buffer);
            offset += dataOffset;
        }
    }

    /**
     * Возвращает PES заголовок с PTS и, если dts неотрицателен, с DTS. Если длина PES пакета не помещается в 16 бит,
     * в поле длины пишется 0.
     *
     * @return PES заголовок в массиве байт
     */
    public byte[] getPESHeader(byte[] data, long pts, long dts, Source source) {
        int idx = 0;
        int headerLength = 14;
        // PES_packet_length counts the bytes after the length field: 3 flag bytes, 5 PTS bytes, 5
        // more with DTS, then the payload. Example: 1000 bytes with DTS give 1013.
        int length = 8 + data.length;
        if (dts >= 0) {
            headerLength += 5;
            length += 5;
        }
        // Zero means unbounded, which the format permits for video only. Audio gets an error
        // logged but is still written with 0.
        if (length >= 65536) {
            //длина не помещается в UINT16 поле, пишем 0
            if (source.getType() != STREAM_TYPE_AVC) {
                log.error("PES packet length is too big for audio, " + length);
            }
            length = 0;
        }
        //переводим микросекунды в такты 90 кГц
        pts = pts * 9 / 100;
        dts = dts * 9 / 100;
        byte stream;
        // Only AAC gets audio stream id 0xC0. Every other type is marked as video stream 0xE0.
        if (source.getType() == STREAM_TYPE_AAC) {
            stream = (byte) 0xC0;
        } else {
            stream = (byte) 0xE0;
        }
        byte[] pes = new byte[headerLength];
        pes[idx++] = 0x00; // 1 packet start code prefix
        pes[idx++] = 0x00; // 2
        pes[idx++] = 0x01; // 3
        pes[idx++] = stream; // 4 (stream id)
        pes[idx++] = (byte) (length >> 8); // 5 total PES packet length
        pes[idx++] = (byte) (length & 0xFF); // 6
        pes[idx++] = (byte) 0x80; // 7 маркер '10', флаги сброшены
        //флаги PTS/DTS и длина дополнительного заголовка
        if (dts >= 0) {
            // Both PTS and DTS flagged, with 10 header bytes following. PTS uses prefix 3 and DTS
            // prefix 1, while PTS alone uses prefix 2 with 5 bytes.
            pes[idx++] = (byte) 0xC0;
            pes[idx++] = 0x0A;
            idx = encodePtsDts(idx, pes, 3, pts);
            idx = encodePtsDts(idx, pes, 1, dts);
        } else {
            pes[idx++] = (byte) 0x80;
            pes[idx++] = 0x05;
            idx = encodePtsDts(idx, pes, 2, pts);
        }
        return pes;
    }

    /**
     * Кодирует 33-битное значение PTS/DTS в 5 байт с маркером и marker-битами
     */
    private int encodePtsDts(int idx, byte[] pes, int marker, long value) {
        // Bits above 32 are dropped, so values wrap at 2^33 ticks. The value is split into 3, 15
        // and 15 bits, each followed by a marker bit of 1.
        int _1 = (int) ((value >> 30) & 0x07);
        int _2 = (int) ((value >> 15) & 0x7FFF);
        int _3 = (int) (value & 0x7FFF);
        pes[idx++] = (byte) ((marker << 4) | (_1 << 1) | 0x01);
        pes[idx++] = (byte) ((_2 & 0x7F80) >> 7);
        pes[idx++] = (byte) (((_2 & 0x7F) << 1) | 0x01);
        pes[idx++] = (byte) ((_3 & 0x7F80) >> 7);
        pes[idx++] = (byte) (((_3 & 0x7F) << 1) | 0x01);
        return idx;
    }

    /**
     * Writes only the tables. flush writes none, so each file that should start with PAT and PMT
     * needs its own call.
     */
    public void writeTS() throws IOException {
        this.writePAT();
        this.writePMT();
    }

    public void initCrcTable() {
        // MPEG-2 CRC-32 table: this polynomial, processed most significant bit first with no bit
        // reflection.
        final int polynomial = 0x04c11db7;
        for (int i = 0; i < 256; i++) {
            int c = i << 24;
            for (int j = 0; j < 8; j++) {
                c = (c << 1) ^ ((c & 0x80000000) != 0 ? polynomial : 0);
            }
            crcTable[i] = c;
        }
    }

    /**
     * @param data массив данных
     * @param offset начало отсчета отступа в байтах
     * @param len количество байтов, учитываемых при работе с массивом как с array = array[offset:offset + len]
     * @return CRC32 в 4 байтах, старший байт первым
     */
    public byte[] crc32(byte[] data, int offset, int len) {
        // Starts at all ones and is returned without final inversion, as PSI section CRCs require.
        // The signed shift and sign-extended byte do no harm because the index is masked to 8
        // bits.
        int crc = 0xffffffff;
        for (int i = offset; i < offset + len; i++) {
            crc = (crc << 8) ^ crcTable[((crc >> 24) ^ (int) data[i]) & 0xFF];
        }

        byte[] buff = new byte[4];
        buff[0] = (byte) ((crc >>> 24) & 0xFF);
        buff[1] = (byte) ((crc >>> 16) & 0xFF);
        buff[2] = (byte) ((crc >>> 8) & 0xFF);
        buff[3] = (byte) ((crc) & 0xFF);
        return buff;
    }

    /**
     * Errors are logged, not thrown, so callers never see a failed write.
     */
    public void output(byte[] buffer) {
        try {
            outputBuff.write(buffer);
        } catch (IOException e) {
            log.error("Failed to write to output buffer", e);
        }
    }

    /**
     * Timestamps arrive in milliseconds and are scaled by 1000 for writeAU. AAC frames get an ADTS
     * header from the source's extraData, AVC frames get an access unit delimiter in front, and
     * other types pass through unchanged. Write failures are logged and swallowed.
     */
    public void input(short sourceIndex, byte[] data, long pts, long dts) {
        //convert to microseconds 10^-3
        try {
            byte[] pesData = null;
            Source source = sources.get(sourceIndex);
            if (source.getType() == STREAM_TYPE_AAC) {
                byte[] adts = getADTSHeader(data.length, source.getExtraData());
                pesData = new byte[data.length + adts.length];
                System.arraycopy(adts, 0, pesData, 0, adts.length);
                System.arraycopy(data, 0, pesData, adts.length, data.length);
            } else if (source.getType() == STREAM_TYPE_AVC) {
                //add 6 bytes access unit delimiter
                byte[] au = HexUtil.hexToBytes("0000000109f0");
                pesData = new byte[au.length + data.length];
                System.arraycopy(au, 0, pesData, 0, au.length);
                System.arraycopy(data, 0, pesData, au.length, data.length);
            }

            if (pesData == null) {
                pesData = data;
            }
            writeAU(pesData, pts * 1000, dts * 1000, sourceIndex);
        } catch (IOException e) {
            log.error("Failed to write frame", e);
        }
    }

    public void flush(String fileName) throws IOException {
        // Opened with default options, so an existing file is overwritten. If writing throws, the
        // buffer and PCR flag are left as they were and the same bytes can be flushed again.
        try (OutputStream opt = Files.newOutputStream(Paths.get(fileName))) {
            outputBuff.writeTo(opt);
        }
        outputBuff.reset();
        // The next fragment starts with a PCR again.
        sendPcr = true;
    }

    /**
     * getData returns null after this.
     */
    public void closeWriter() throws IOException {
        outputBuff.reset();
        outputBuff.close();
        outputBuff = null;
    }

    /**
     * Prepare AAC ADTS header
     *
     * @param length            length
     * @param audioSpecificInfo AAC extra data
     * @return data
     */
    private byte[] getADTSHeader(int length, byte[] audioSpecificInfo) {
        // frameLength includes the 7-byte header and must fit in 13 bits, so payloads can be at
        // most 8184 bytes. Example: 300 bytes give 307.
        final int adtsHeaderLength = 7;
        int frameLength = length + adtsHeaderLength;
        // Reads AudioSpecificConfig: object type in the top 5 bits, then a 4-bit sample rate index
        // and a 4-bit channel configuration.
        int audioObjectType = audioSpecificInfo[0] >> 3 & 0x1f;
        int sampleRateIndex = (audioSpecificInfo[0] & 0x07) << 1 | (audioSpecificInfo[1] & 0x80) >> 7;
        sampleRateIndex = sampleRateIndex & 0x0f;
        int channelConfig = (audioSpecificInfo[1] & 0x78) >> 3;

        byte[] adtsHeader = new byte[adtsHeaderLength];

        // fill in ADTS data
        adtsHeader[0] = (byte) 0xFF; // Syncword
        adtsHeader[1] = (byte) 0xF9; // MPEG-2 ID, Layer (0), No CRC
        // The ADTS profile field holds object type minus one.
        adtsHeader[2] = (byte) (((audioObjectType - 1) << 6) + (sampleRateIndex << 2) + (channelConfig >> 2));
        adtsHeader[3] = (byte) (((channelConfig & 3) << 6) + (frameLength >> 11));
        adtsHeader[4] = (byte) ((frameLength & 0x7FF) >> 3);
        // Buffer fullness is all ones across bytes 5 and 6, and the last two bits give zero extra
        // raw data blocks.
        adtsHeader[5] = (byte) (((frameLength & 7) << 5) + 0x1f);
        adtsHeader[6] = (byte) 0xFC;

        return adtsHeader;
    }

    /**
     * toByteArray returns a copy, so later writes do not change it.
     */
    public byte[] getData() {
        return outputBuff != null ? outputBuff.toByteArray() : null;
    }
}
