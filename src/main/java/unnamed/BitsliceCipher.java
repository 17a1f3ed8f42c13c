/*
 * Applies a fixed, branch-free network of AND, OR, XOR and AND-NOT steps to the word fields of the
 * CipherState given to the constructor. Each step reads the fields' current values, so the
 * statement order is a chain of data dependencies: moving a line changes which version of a word
 * later lines see. Every operator works bit by bit, so bit k of each result depends only on bit k
 * of its operands, and each bit position is an independent lane. Results are XORed into
 * accumulator words such as w40, w79 and w118, which then steer the masks of the next group, while
 * scratch values share the same fields.
 */
package unnamed;

/**
 * Keeps only the CipherState reference, so two instances built on one state change the same words;
 * transform takes no lock, so calls that share a state must not overlap.
 */
final class BitsliceCipher implements BlockTransform {
    /**
     * Assigned once; transform reads and writes every word through this reference, so whoever
     * supplied the object sees each update in place.
     */
    private final CipherState state;

    /**
     * Stores the reference as given, with no null check; with null, transform throws
     * NullPointerException at its first field access.
     */
    BitsliceCipher(CipherState cipherState) {
        this.state = cipherState;
    }

    // Runs a fixed sequence of bitwise operations over the shared state words; the arrays are not read.
    @Override
    public final void transform(byte[] input, byte[] output) {
        // w0 is rebuilt in place from w1 to w4: clear the w1 lanes, flip by w2, set the w3 lanes,
        // flip by w4. With 4-bit lanes w0=1100, w1=1010, w2=0011, w3=1000 and w4=0101, the steps
        // give 0100, 0111, 1111 and 1010.
        this.state.w0 = this.state.w0 & ~this.state.w1;
        this.state.w0 = this.state.w2 ^ this.state.w0;
        this.state.w0 = this.state.w3 | this.state.w0;
        this.state.w0 = this.state.w4 ^ this.state.w0;
        // w0 goes into w5 and the new w5 into w6, so w6 carries the old w5, the old w6 and w0
        // together; w5 keeps this value only until it is reused as scratch, while w6 waits for the
        // w79 group.
        this.state.w5 = this.state.w0 ^ this.state.w5;
        this.state.w6 = this.state.w5 ^ this.state.w6;
        // w7 is widened by w8, flipped by w9, widened by w1 and flipped by w10; w1 still has its
        // entry value here, because it is written only after the w80 pair is split by w40.
        this.state.w7 = this.state.w8 | this.state.w7;
        this.state.w7 = this.state.w9 ^ this.state.w7;
        this.state.w7 = this.state.w7 | this.state.w1;
        this.state.w7 = this.state.w10 ^ this.state.w7;
        // After masking with w12 and flipping by w13, the w7 result ends in w14, which is not read
        // again until the final w150 group combines it with w41, w25, w59 and w42.
        this.state.w11 = this.state.w7 ^ this.state.w11;
        this.state.w11 = this.state.w12 & this.state.w11;
        this.state.w11 = this.state.w13 ^ this.state.w11;
        this.state.w14 = this.state.w11 ^ this.state.w14;
        // w17 becomes the XOR of the entry values of w15, w16 and w17. It is the input read most
        // often in the first half and is not written again until it absorbs w54, so every read
        // before that sees this value.
        this.state.w15 = this.state.w16 ^ this.state.w15;
        this.state.w17 = this.state.w15 ^ this.state.w17;
        // From here on w15, w16, w11, w13, w7, w10, w9, w5 and w0 serve as scratch and their
        // earlier values are dropped; w15 now marks the lanes set in both w17 and w18.
        this.state.w15 = this.state.w17 & this.state.w18;
        this.state.w16 = this.state.w19 & ~this.state.w15;
        this.state.w11 = this.state.w19 & this.state.w15;
        this.state.w13 = this.state.w19 & this.state.w15;
        this.state.w13 = this.state.w20 & ~this.state.w13;
        this.state.w7 = this.state.w20 & this.state.w15;
        // w18 & ~w15 equals w18 & ~w17, because w15 is w17 & w18: lane w17=0, w18=1 gives 1, and
        // lane w17=1, w18=1 gives 0. The four assignments of w19 & ~w10 that follow all read this
        // same w10, since w10 itself is rewritten only by the last of them.
        this.state.w10 = this.state.w18 & ~this.state.w15;
        this.state.w9 = this.state.w19 & ~this.state.w10;
        this.state.w5 = this.state.w19 & ~this.state.w10;
        // w5 is w17 XOR that mask; w0 is w15 XOR the same mask with the w20 lanes set, and it
        // stays open until w24 and w9 are added.
        this.state.w5 = this.state.w17 ^ this.state.w5;
        this.state.w0 = this.state.w19 & ~this.state.w10;
        this.state.w0 = this.state.w15 ^ this.state.w0;
        this.state.w0 = this.state.w0 | this.state.w20;
        this.state.w10 = this.state.w19 & ~this.state.w10;
        // w4 = (w17 | w27) ^ w28 ^ w26 is an interim value: it is read once, to finish w2, and
        // then overwritten.
        this.state.w4 = this.state.w17 | this.state.w27;
        this.state.w4 = this.state.w28 ^ this.state.w4;
        this.state.w4 = this.state.w4 ^ this.state.w26;
        // w2 keeps the w29 lanes clear in w17 and set in w26, flips them by w28, clears the w30
        // lanes and adds the interim w4; it is held until it is folded into w11 just before w11
        // absorbs w59.
        this.state.w2 = this.state.w29 & ~this.state.w17;
        this.state.w2 = this.state.w2 & this.state.w26;
        this.state.w2 = this.state.w28 ^ this.state.w2;
        this.state.w2 = this.state.w2 & ~this.state.w30;
        this.state.w2 = this.state.w4 ^ this.state.w2;
        // w4 is rebuilt as ((w27 & ~w17) ^ w31) & w26 and is untouched until the w7 built from w17
        // | w47 is XORed into it.
        this.state.w4 = this.state.w27 & ~this.state.w17;
        this.state.w4 = this.state.w31 ^ this.state.w4;
        this.state.w4 = this.state.w4 & this.state.w26;
        // w21 = w17 | w18 is the base of several masks. w32 = w21 ^ (w19 & ~w21) reduces to w21 |
        // w19, so the last step keeps the w20 lanes where w17, w18 and w19 are all clear.
        this.state.w21 = this.state.w17 | this.state.w18;
        this.state.w32 = this.state.w19 & ~this.state.w21;
        this.state.w32 = this.state.w21 ^ this.state.w32;
        this.state.w32 = this.state.w20 & ~this.state.w32;
        // w22 = w17 ^ (w19 & w21): where w19 is set this is w17 ^ (w17 | w18), which is w18 &
        // ~w17; where w19 is clear it is w17.
        this.state.w22 = this.state.w19 & this.state.w21;
        this.state.w22 = this.state.w17 ^ this.state.w22;
        // w7 still holds w20 & w15 from the mask group; it takes w22, gains the w26 lanes, and
        // waits until w32 and w39 finish it.
        this.state.w7 = this.state.w22 ^ this.state.w7;
        this.state.w7 = this.state.w26 | this.state.w7;
        this.state.w22 = this.state.w20 & this.state.w22;
        // w23 = w21 | w20 is kept for the w27 step. w16, which held w19 & ~w15, absorbs w21, and
        // w21 is at once reused for that sum XOR w20.
        this.state.w23 = this.state.w21 | this.state.w20;
        this.state.w16 = this.state.w21 ^ this.state.w16;
        this.state.w21 = this.state.w16 ^ this.state.w20;
        // w24 = w17 & ~w18 feeds w10, w25, w11 and w16 before it is narrowed by w19; w10 then
        // keeps its value until it enters the w92 chain that fills w93.
        this.state.w24 = this.state.w17 & ~this.state.w18;
        this.state.w10 = this.state.w24 ^ this.state.w10;
        this.state.w10 = this.state.w10 & ~this.state.w20;
        this.state.w10 = this.state.w33 ^ this.state.w10;
        this.state.w25 = this.state.w24 ^ this.state.w19;
        this.state.w22 = this.state.w25 ^ this.state.w22;
        this.state.w25 = this.state.w24 & ~this.state.w20;
        this.state.w25 = this.state.w16 ^ this.state.w25;
        this.state.w25 = this.state.w26 | this.state.w25;
        this.state.w11 = this.state.w24 ^ this.state.w11;
        // w16 collects (w19 & w24) ^ w15 outside the w20 lanes, adds w11, drops the w26 lanes and
        // adds w21; it is next read when w38 is finished on its way into w44.
        this.state.w16 = this.state.w19 & this.state.w24;
        this.state.w16 = this.state.w15 ^ this.state.w16;
        this.state.w16 = this.state.w20 & ~this.state.w16;
        this.state.w16 = this.state.w11 ^ this.state.w16;
        this.state.w16 = this.state.w16 & ~this.state.w26;
        this.state.w16 = this.state.w21 ^ this.state.w16;
        // w24 is narrowed to w19 and w21 is reused as w17 ^ w18, so the new w24 is (w17 ^ w18) ^
        // (w19 & w17 & ~w18); it is added to w0, which then drops the w26 lanes.
        this.state.w24 = this.state.w19 & this.state.w24;
        this.state.w21 = this.state.w17 ^ this.state.w18;
        this.state.w24 = this.state.w21 ^ this.state.w24;
        this.state.w0 = this.state.w24 ^ this.state.w0;
        this.state.w0 = this.state.w0 & ~this.state.w26;
        // w11 and w34 split w19 by w21, and each takes w15, which still holds w17 & w18 because
        // w15 is replaced only in the next step.
        this.state.w11 = this.state.w19 & this.state.w21;
        this.state.w11 = this.state.w15 ^ this.state.w11;
        this.state.w34 = this.state.w19 & ~this.state.w21;
        this.state.w34 = this.state.w15 ^ this.state.w34;
        // w15 takes a new role. The first two steps give w47 ^ (w47 & ~w17), which is w47 & w17:
        // lane w47=1, w17=0 gives 1 ^ 1 = 0, and lane w47=1, w17=1 gives 1 ^ 0 = 1.
        this.state.w15 = this.state.w47 & ~this.state.w17;
        this.state.w15 = this.state.w47 ^ this.state.w15;
        this.state.w15 = this.state.w15 & this.state.w26;
        // Flip by w17, clear the w30 lanes, then flip by w17 again: where w30 is clear the two
        // flips cancel and the lane is unchanged; where w30 is set the lane becomes w17. The last
        // step keeps the w35 lanes where this result is clear.
        this.state.w15 = this.state.w17 ^ this.state.w15;
        this.state.w15 = this.state.w15 & ~this.state.w30;
        this.state.w15 = this.state.w17 ^ this.state.w15;
        this.state.w15 = this.state.w35 & ~this.state.w15;
        // w36 = w18 & ~w17 mirrors w24. Through w37 = w19 & w36, w38 is built from w20, w5, w26
        // and w22, and it finishes the masked w25 below.
        this.state.w36 = this.state.w18 & ~this.state.w17;
        this.state.w37 = this.state.w19 & this.state.w36;
        this.state.w38 = this.state.w20 & ~this.state.w37;
        this.state.w38 = this.state.w5 ^ this.state.w38;
        this.state.w38 = this.state.w26 | this.state.w38;
        this.state.w38 = this.state.w22 ^ this.state.w38;
        // w37 is narrowed to w20 and XORed with w34, which still holds (w19 & ~w21) ^ w15 from
        // before w15 was replaced.
        this.state.w37 = this.state.w20 & this.state.w37;
        this.state.w37 = this.state.w34 ^ this.state.w37;
        // w34 is computed twice from w19 & w36. The first copy takes w21 and goes into w13. The
        // second, w36 ^ (w19 & w36), reduces to w36 & ~w19, is narrowed to w20 and takes w24.
        this.state.w34 = this.state.w19 & this.state.w36;
        this.state.w34 = this.state.w21 ^ this.state.w34;
        this.state.w13 = this.state.w34 ^ this.state.w13;
        this.state.w13 = this.state.w26 | this.state.w13;
        this.state.w34 = this.state.w19 & this.state.w36;
        this.state.w34 = this.state.w36 ^ this.state.w34;
        this.state.w34 = this.state.w20 & this.state.w34;
        this.state.w34 = this.state.w24 ^ this.state.w34;
        // w25 adds w34 to its w26-widened value, keeps only the w39 lanes, takes w38 and goes into
        // w40. The new w40 lanes then steer later steps: w41 gains them, w42 loses them, and w25
        // restarts as w40 | w43.
        this.state.w25 = this.state.w34 ^ this.state.w25;
        this.state.w25 = this.state.w39 & this.state.w25;
        this.state.w25 = this.state.w38 ^ this.state.w25;
        this.state.w40 = this.state.w25 ^ this.state.w40;
        this.state.w41 = this.state.w40 | this.state.w41;
        this.state.w42 = this.state.w42 & ~this.state.w40;
        this.state.w25 = this.state.w40 | this.state.w43;
        // w38 is rebuilt from w20 & w36, w33, w26 and w37; w39 is kept only where that value is
        // clear, and w16 is added. The result goes into w44, which drives the next group with w45,
        // w46 and w49.
        this.state.w38 = this.state.w20 & this.state.w36;
        this.state.w38 = this.state.w33 ^ this.state.w38;
        this.state.w38 = this.state.w38 & ~this.state.w26;
        this.state.w38 = this.state.w37 ^ this.state.w38;
        this.state.w38 = this.state.w39 & ~this.state.w38;
        this.state.w38 = this.state.w16 ^ this.state.w38;
        this.state.w44 = this.state.w38 ^ this.state.w44;
        // w16 and w37 both receive w44 & w45 & ~w46 and are extended differently afterwards, w16
        // with w51 and w37 with w50; w48 takes w44 & w45.
        this.state.w38 = this.state.w44 & this.state.w45;
        this.state.w16 = this.state.w38 & ~this.state.w46;
        this.state.w37 = this.state.w38 & ~this.state.w46;
        this.state.w48 = this.state.w38 ^ this.state.w48;
        // w38 is reused as w44 & ~w45. w33 = w38 ^ (w38 & ~w46) reduces to w38 & w46, and w34 =
        // w38 ^ w46.
        this.state.w38 = this.state.w44 & ~this.state.w45;
        this.state.w33 = this.state.w38 & ~this.state.w46;
        this.state.w33 = this.state.w38 ^ this.state.w33;
        this.state.w34 = this.state.w38 ^ this.state.w46;
        // w24 and w21 split w49 by w34 (w34 clear, w34 set); w21 then takes w48, and w38 becomes
        // (w38 & w49) ^ w33.
        this.state.w24 = this.state.w49 & ~this.state.w34;
        this.state.w21 = this.state.w49 & this.state.w34;
        this.state.w21 = this.state.w48 ^ this.state.w21;
        this.state.w38 = this.state.w38 & this.state.w49;
        this.state.w38 = this.state.w33 ^ this.state.w38;
        // w33 is reused as w45 ^ w44. w48 keeps its lanes outside w49, and w50 absorbs it before
        // splitting w49 into w22 and w5.
        this.state.w33 = this.state.w45 ^ this.state.w44;
        this.state.w48 = this.state.w33 & ~this.state.w49;
        this.state.w50 = this.state.w33 ^ this.state.w50;
        this.state.w22 = this.state.w49 & this.state.w50;
        this.state.w5 = this.state.w49 & ~this.state.w50;
        this.state.w5 = this.state.w44 ^ this.state.w5;
        // w52 = (w45 | w44) & ~w44 reduces to w45 & ~w44. Later, w52 and w54 are both set from w54
        // & w49, and w54 is unchanged between the two reads.
        this.state.w51 = this.state.w45 | this.state.w44;
        this.state.w52 = this.state.w51 & ~this.state.w44;
        this.state.w53 = this.state.w49 | this.state.w52;
        this.state.w53 = this.state.w34 ^ this.state.w53;
        this.state.w54 = this.state.w52 ^ this.state.w54;
        this.state.w52 = this.state.w54 & this.state.w49;
        this.state.w52 = this.state.w44 ^ this.state.w52;
        this.state.w54 = this.state.w54 & this.state.w49;
        this.state.w16 = this.state.w51 ^ this.state.w16;
        this.state.w54 = this.state.w16 ^ this.state.w54;
        this.state.w55 = this.state.w51 ^ this.state.w55;
        this.state.w55 = this.state.w55 & ~this.state.w49;
        // w16 is rebuilt from w44, w45, w46, w49 and w50. w50 is then reused as w45 & ~w44, the
        // value w52 held before it was overwritten, and through w37 it feeds w24, w22 and w48.
        this.state.w16 = this.state.w44 & ~this.state.w46;
        this.state.w16 = this.state.w45 ^ this.state.w16;
        this.state.w16 = this.state.w16 & ~this.state.w49;
        this.state.w16 = this.state.w50 ^ this.state.w16;
        this.state.w50 = this.state.w45 & ~this.state.w44;
        this.state.w37 = this.state.w50 ^ this.state.w37;
        this.state.w24 = this.state.w37 ^ this.state.w24;
        this.state.w37 = this.state.w50 & ~this.state.w46;
        this.state.w37 = this.state.w51 ^ this.state.w37;
        this.state.w22 = this.state.w37 ^ this.state.w22;
        this.state.w48 = this.state.w37 ^ this.state.w48;
        // w50 drops the w46 lanes, takes w44 and goes into w56; it is then rebuilt as ((w44 ^ w46)
        // | w49) ^ w33 and later finishes w5.
        this.state.w50 = this.state.w50 & ~this.state.w46;
        this.state.w50 = this.state.w44 ^ this.state.w50;
        this.state.w56 = this.state.w50 ^ this.state.w56;
        this.state.w50 = this.state.w44 ^ this.state.w46;
        this.state.w50 = this.state.w49 | this.state.w50;
        this.state.w50 = this.state.w33 ^ this.state.w50;
        // w9 still holds w19 & ~w10 from the first mask group. It takes w36, is narrowed to w20,
        // takes w11 and is added to w0, after which w9 is free for reuse.
        this.state.w9 = this.state.w36 ^ this.state.w9;
        this.state.w9 = this.state.w20 & this.state.w9;
        this.state.w9 = this.state.w11 ^ this.state.w9;
        this.state.w0 = this.state.w9 ^ this.state.w0;
        // w9 = w57 ^ ((w57 ^ w17) & ~w26). Per lane this is w17 where w26 is clear (w57 ^ w57 ^
        // w17) and w57 where w26 is set; the w30 lanes are then set.
        this.state.w9 = this.state.w57 ^ this.state.w17;
        this.state.w9 = this.state.w9 & ~this.state.w26;
        this.state.w9 = this.state.w57 ^ this.state.w9;
        this.state.w9 = this.state.w30 | this.state.w9;
        // w57 is reused as w47 & ~w17 and feeds w58 and w11. w11 passes through w26, w28, w30 and
        // w35, takes w2 and finally w59, and that value drives the group over w60, w61 and w63.
        this.state.w57 = this.state.w47 & ~this.state.w17;
        this.state.w58 = this.state.w57 ^ this.state.w58;
        this.state.w58 = this.state.w30 | this.state.w58;
        this.state.w11 = this.state.w57 & this.state.w26;
        this.state.w11 = this.state.w28 ^ this.state.w11;
        this.state.w11 = this.state.w30 | this.state.w11;
        this.state.w11 = this.state.w57 ^ this.state.w11;
        this.state.w11 = this.state.w35 & this.state.w11;
        this.state.w11 = this.state.w2 ^ this.state.w11;
        this.state.w11 = this.state.w11 ^ this.state.w59;
        // Before that group, w54 is finished against w11: it keeps its lanes clear in w11 and
        // takes w48, and only after that read is w48 overwritten.
        this.state.w54 = this.state.w54 & ~this.state.w11;
        this.state.w54 = this.state.w48 ^ this.state.w54;
        // w48 = w11 & ~w60, so w2 = w61 & w48 is w11 & w61 & ~w60; w62 absorbs w48 ^ w61.
        this.state.w48 = this.state.w11 & ~this.state.w60;
        this.state.w2 = this.state.w61 & this.state.w48;
        this.state.w48 = this.state.w48 ^ this.state.w61;
        this.state.w62 = this.state.w48 ^ this.state.w62;
        this.state.w56 = this.state.w56 | this.state.w11;
        // w48 is rebuilt as w60 | w11, which makes the later w64 = w48 & ~w11 reduce to w60 &
        // ~w11. w57 = w11 ^ (w61 & ~w48) is narrowed to w63 and later takes w65.
        this.state.w48 = this.state.w60 | this.state.w11;
        this.state.w57 = this.state.w61 & ~this.state.w48;
        this.state.w57 = this.state.w11 ^ this.state.w57;
        this.state.w57 = this.state.w57 & this.state.w63;
        this.state.w28 = this.state.w61 & this.state.w48;
        this.state.w36 = this.state.w61 & ~this.state.w48;
        this.state.w33 = this.state.w63 & ~this.state.w36;
        this.state.w33 = this.state.w64 ^ this.state.w33;
        this.state.w64 = this.state.w48 & ~this.state.w11;
        this.state.w37 = this.state.w48 ^ this.state.w61;
        this.state.w51 = this.state.w63 | this.state.w37;
        this.state.w65 = this.state.w48 ^ this.state.w65;
        this.state.w57 = this.state.w65 ^ this.state.w57;
        // w65 = w11 & w60 and w67 = w11 & ~w65, which equals w11 & ~w60, so the two split w11 by
        // w60.
        this.state.w65 = this.state.w11 & this.state.w60;
        this.state.w34 = this.state.w63 | this.state.w65;
        this.state.w66 = this.state.w65 ^ this.state.w61;
        this.state.w66 = this.state.w66 ^ this.state.w63;
        this.state.w67 = this.state.w11 & ~this.state.w65;
        // w2 becomes (w11 & ~w60) ^ (w11 & w61 & ~w60), which is w11 & ~w60 & ~w61: lane w11=1,
        // w60=0, w61=1 gives 1 ^ 1 = 0, and with w61=0 it gives 1.
        this.state.w2 = this.state.w67 ^ this.state.w2;
        // w68 and w69 absorb w67; w68 is widened by w63 and flipped by w61. w67 becomes the w63
        // lanes clear in w69, and w71 also reads this w69 before w69 is rebuilt.
        this.state.w68 = this.state.w67 ^ this.state.w68;
        this.state.w68 = this.state.w63 | this.state.w68;
        this.state.w68 = this.state.w61 ^ this.state.w68;
        this.state.w69 = this.state.w67 ^ this.state.w69;
        this.state.w67 = this.state.w63 & ~this.state.w69;
        // w70 = w60 ^ w11 drives w28, w71, w69 and a rebuilt w70; w71 and w69 both start from w61
        // & w70 and then take w65 or w64.
        this.state.w70 = this.state.w60 ^ this.state.w11;
        this.state.w28 = this.state.w70 ^ this.state.w28;
        this.state.w28 = this.state.w63 | this.state.w28;
        this.state.w71 = this.state.w61 & this.state.w70;
        this.state.w71 = this.state.w65 ^ this.state.w71;
        this.state.w71 = this.state.w71 & ~this.state.w63;
        this.state.w71 = this.state.w69 ^ this.state.w71;
        this.state.w69 = this.state.w61 & this.state.w70;
        this.state.w69 = this.state.w64 ^ this.state.w69;
        this.state.w69 = this.state.w63 & ~this.state.w69;
        this.state.w70 = this.state.w61 & ~this.state.w70;
        this.state.w70 = this.state.w48 ^ this.state.w70;
        this.state.w70 = this.state.w63 | this.state.w70;
        this.state.w70 = this.state.w36 ^ this.state.w70;
        this.state.w72 = this.state.w11 ^ this.state.w72;
        this.state.w28 = this.state.w72 ^ this.state.w28;
        this.state.w73 = this.state.w72 ^ this.state.w73;
        // w52, w24, w5 and w22 from the w44 group are finished against w11. w52 gains the w11
        // lanes and takes w38; the other three lose them and take w21, w50 and w16; w55 gains them
        // and takes w53.
        this.state.w52 = this.state.w11 | this.state.w52;
        this.state.w52 = this.state.w38 ^ this.state.w52;
        this.state.w38 = this.state.w63 & ~this.state.w11;
        this.state.w38 = this.state.w2 ^ this.state.w38;
        this.state.w24 = this.state.w24 & ~this.state.w11;
        this.state.w24 = this.state.w21 ^ this.state.w24;
        this.state.w5 = this.state.w5 & ~this.state.w11;
        this.state.w5 = this.state.w50 ^ this.state.w5;
        // w50 = w11 ^ (w61 & ~w11) reduces to w11 | w61; it goes into w69 and is then widened by
        // w63.
        this.state.w50 = this.state.w61 & ~this.state.w11;
        this.state.w50 = this.state.w11 ^ this.state.w50;
        this.state.w69 = this.state.w50 ^ this.state.w69;
        this.state.w50 = this.state.w63 | this.state.w50;
        this.state.w22 = this.state.w22 & ~this.state.w11;
        this.state.w22 = this.state.w16 ^ this.state.w22;
        this.state.w55 = this.state.w11 | this.state.w55;
        this.state.w55 = this.state.w53 ^ this.state.w55;
        // w53 is used twice: first (w74 & ~w17) ^ w31, which gives w31 its w26 lanes and goes into
        // w75; then (w29 & ~w17) ^ w27, which is added to w31 before w30 widens it.
        this.state.w53 = this.state.w74 & ~this.state.w17;
        this.state.w53 = this.state.w31 ^ this.state.w53;
        this.state.w31 = this.state.w53 & this.state.w26;
        this.state.w75 = this.state.w53 ^ this.state.w75;
        this.state.w53 = this.state.w29 & ~this.state.w17;
        this.state.w53 = this.state.w27 ^ this.state.w53;
        this.state.w31 = this.state.w53 ^ this.state.w31;
        this.state.w31 = this.state.w30 | this.state.w31;
        this.state.w74 = this.state.w74 & ~this.state.w17;
        this.state.w74 = this.state.w29 ^ this.state.w74;
        this.state.w74 = this.state.w74 & this.state.w26;
        // w27 = w17 ^ w19 enters w23 (still w21 | w20, with w21 then w17 | w18) and w32; w23 then
        // goes into w13 and w32 into w7.
        this.state.w27 = this.state.w17 ^ this.state.w19;
        this.state.w23 = this.state.w27 ^ this.state.w23;
        this.state.w13 = this.state.w23 ^ this.state.w13;
        this.state.w32 = this.state.w27 ^ this.state.w32;
        this.state.w7 = this.state.w32 ^ this.state.w7;
        // w39 is kept where w7 is clear, w0 is added, and the result goes into w77, which is not
        // read again until it clears lanes of w27 near the end.
        this.state.w7 = this.state.w39 & ~this.state.w7;
        this.state.w7 = this.state.w0 ^ this.state.w7;
        this.state.w77 = this.state.w7 ^ this.state.w77;
        // w7 is reused as (w17 | w47) ^ w76 and added to w4 and w74, and w74 then goes into w31.
        // The same w17 | w47 is rebuilt with w78 in place of w76, passed through w26, w30 and w4,
        // and w35 is kept where it is clear.
        this.state.w7 = this.state.w17 | this.state.w47;
        this.state.w7 = this.state.w76 ^ this.state.w7;
        this.state.w4 = this.state.w7 ^ this.state.w4;
        this.state.w74 = this.state.w7 ^ this.state.w74;
        this.state.w31 = this.state.w74 ^ this.state.w31;
        this.state.w74 = this.state.w17 | this.state.w47;
        this.state.w74 = this.state.w78 ^ this.state.w74;
        this.state.w74 = this.state.w74 & ~this.state.w26;
        this.state.w74 = this.state.w30 | this.state.w74;
        this.state.w74 = this.state.w4 ^ this.state.w74;
        this.state.w74 = this.state.w35 & ~this.state.w74;
        // w4 = w53 ^ (w26 & (w17 | w29)) is chained through w9 and w15 into w79; w15 is then
        // reused as w6 ^ w79.
        this.state.w4 = this.state.w17 | this.state.w29;
        this.state.w4 = this.state.w26 & this.state.w4;
        this.state.w4 = this.state.w53 ^ this.state.w4;
        this.state.w9 = this.state.w4 ^ this.state.w9;
        this.state.w15 = this.state.w9 ^ this.state.w15;
        this.state.w79 = this.state.w15 ^ this.state.w79;
        this.state.w15 = this.state.w6 ^ this.state.w79;
        // w80 and w85 are each updated by w79 and a partner (w81, w86), then split by w40 into the
        // lanes outside w40 and the w40 lanes outside the value. Both halves take a second
        // w79-driven term, w82 for the first pair and w88 for the second, and go into w1, w84, w19
        // and w90.
        this.state.w80 = this.state.w79 | this.state.w80;
        this.state.w80 = this.state.w81 ^ this.state.w80;
        this.state.w81 = this.state.w80 & ~this.state.w40;
        this.state.w80 = this.state.w40 & ~this.state.w80;
        this.state.w82 = this.state.w82 & ~this.state.w79;
        this.state.w82 = this.state.w83 ^ this.state.w82;
        this.state.w81 = this.state.w82 ^ this.state.w81;
        // w1 changes only here: earlier reads saw its entry value, and the later masks against
        // w132 and w3 see this one.
        this.state.w1 = this.state.w81 ^ this.state.w1;
        this.state.w80 = this.state.w82 ^ this.state.w80;
        this.state.w84 = this.state.w80 ^ this.state.w84;
        this.state.w85 = this.state.w85 & ~this.state.w79;
        this.state.w85 = this.state.w86 ^ this.state.w85;
        this.state.w86 = this.state.w85 & ~this.state.w40;
        this.state.w85 = this.state.w40 & ~this.state.w85;
        // With the pairs done, w80 to w85, w9, w4 and w53 become masks of w6, w79 and w87. w82 and
        // w81 start equal to w6 & ~w79 & ~w87; w9 = w79 & ~w83 reduces to w79 & ~w6, and w53 =
        // (w79 | w6) & ~w79 reduces to w6 & ~w79, the same as w80.
        this.state.w80 = this.state.w6 & ~this.state.w79;
        this.state.w82 = this.state.w80 & ~this.state.w87;
        this.state.w81 = this.state.w80 & ~this.state.w87;
        this.state.w83 = this.state.w6 & this.state.w79;
        this.state.w9 = this.state.w79 & ~this.state.w83;
        this.state.w4 = this.state.w87 | this.state.w9;
        this.state.w53 = this.state.w79 | this.state.w6;
        this.state.w53 = this.state.w53 & ~this.state.w79;
        this.state.w88 = this.state.w79 | this.state.w88;
        this.state.w88 = this.state.w89 ^ this.state.w88;
        this.state.w86 = this.state.w88 ^ this.state.w86;
        this.state.w19 = this.state.w86 ^ this.state.w19;
        this.state.w85 = this.state.w88 ^ this.state.w85;
        this.state.w90 = this.state.w85 ^ this.state.w90;
        // w85 is set to w79 & ~w6, the value w9 already holds; both later meet w138.
        this.state.w85 = this.state.w79 & ~this.state.w6;
        // w91 absorbs w17 and passes into w92, which drops the w26 lanes, takes w10, keeps only
        // the w39 lanes and takes w13; the result goes into w93, which drives the next group with
        // w94, w95, w96 and w99.
        this.state.w91 = this.state.w17 ^ this.state.w91;
        this.state.w92 = this.state.w91 ^ this.state.w92;
        this.state.w92 = this.state.w92 & ~this.state.w26;
        this.state.w92 = this.state.w10 ^ this.state.w92;
        this.state.w92 = this.state.w39 & this.state.w92;
        this.state.w92 = this.state.w13 ^ this.state.w92;
        this.state.w93 = this.state.w92 ^ this.state.w93;
        this.state.w92 = this.state.w94 | this.state.w93;
        // w13 and w10 both receive w95 & ~w93, and w91 becomes the w94 lanes outside w95 & w93.
        this.state.w13 = this.state.w95 & ~this.state.w93;
        this.state.w10 = this.state.w95 & ~this.state.w93;
        this.state.w91 = this.state.w95 & this.state.w93;
        this.state.w91 = this.state.w94 & ~this.state.w91;
        this.state.w97 = this.state.w93 ^ this.state.w97;
        // w88 = w93 & ~w96, so w89 = w93 & ~w88 reduces to w93 & w96, the value w0 also gets; w76
        // = w88 ^ (w95 & ~w88) reduces to w88 | w95.
        this.state.w88 = this.state.w93 & ~this.state.w96;
        this.state.w86 = this.state.w95 & this.state.w88;
        this.state.w89 = this.state.w93 & ~this.state.w88;
        this.state.w7 = this.state.w94 & ~this.state.w89;
        this.state.w76 = this.state.w95 & ~this.state.w88;
        this.state.w76 = this.state.w88 ^ this.state.w76;
        this.state.w0 = this.state.w93 & this.state.w96;
        this.state.w32 = this.state.w0 ^ this.state.w95;
        this.state.w92 = this.state.w32 ^ this.state.w92;
        this.state.w32 = this.state.w32 & this.state.w94;
        this.state.w27 = this.state.w95 & this.state.w93;
        // w23 = w95 & ~w93 & w94 is flipped by w98, and w99 is kept where that is clear; w98 is
        // then rebuilt as (w95 & ~w93) ^ w88.
        this.state.w23 = this.state.w95 & ~this.state.w93;
        this.state.w23 = this.state.w23 & this.state.w94;
        this.state.w23 = this.state.w98 ^ this.state.w23;
        this.state.w23 = this.state.w99 & ~this.state.w23;
        this.state.w98 = this.state.w95 & ~this.state.w93;
        this.state.w98 = this.state.w88 ^ this.state.w98;
        // w88 becomes (w95 & w93) ^ (w93 & w96), which is w93 & (w95 ^ w96). w16 and w21 both come
        // out as w88 & w94, since w88 ^ (w88 & ~w94) equals w88 & w94; w21 is then narrowed to w99
        // and widened by w100.
        this.state.w88 = this.state.w95 & this.state.w93;
        this.state.w88 = this.state.w0 ^ this.state.w88;
        this.state.w16 = this.state.w88 & this.state.w94;
        this.state.w21 = this.state.w88 & ~this.state.w94;
        this.state.w21 = this.state.w88 ^ this.state.w21;
        this.state.w21 = this.state.w99 & this.state.w21;
        this.state.w21 = this.state.w100 | this.state.w21;
        // w2 is built from w95 & ~w93, w0, w94 and w97, where w97 still holds its entry value XOR
        // w93, and narrowed to w99; w88 is reset to w95 & w93 and extended next.
        this.state.w88 = this.state.w95 & this.state.w93;
        this.state.w2 = this.state.w95 & ~this.state.w93;
        this.state.w2 = this.state.w0 ^ this.state.w2;
        this.state.w2 = this.state.w2 & this.state.w94;
        this.state.w2 = this.state.w97 ^ this.state.w2;
        this.state.w2 = this.state.w99 & this.state.w2;
        // w97 is reused as w96 ^ w93 and drives w88, w0, w13 and w32; w0 ends as w95 & ~w97 & w94.
        this.state.w97 = this.state.w96 ^ this.state.w93;
        this.state.w88 = this.state.w97 ^ this.state.w88;
        this.state.w88 = this.state.w88 & ~this.state.w94;
        this.state.w88 = this.state.w98 ^ this.state.w88;
        this.state.w0 = this.state.w95 & ~this.state.w97;
        this.state.w0 = this.state.w0 & this.state.w94;
        this.state.w13 = this.state.w97 ^ this.state.w13;
        this.state.w16 = this.state.w13 ^ this.state.w16;
        this.state.w16 = this.state.w99 & this.state.w16;
        this.state.w16 = this.state.w92 ^ this.state.w16;
        this.state.w32 = this.state.w97 ^ this.state.w32;
        // w101, w103, w20 and w104 each absorb one result of this group, and w91 is finished from
        // w101 and w102.
        this.state.w101 = this.state.w32 ^ this.state.w101;
        // w32 is set aside as w93 & ~w83, with w83 still w6 & w79; it waits until the w138 group
        // adds w80 to it.
        this.state.w32 = this.state.w93 & ~this.state.w83;
        this.state.w97 = this.state.w96 & ~this.state.w93;
        this.state.w92 = this.state.w94 & ~this.state.w97;
        this.state.w92 = this.state.w98 ^ this.state.w92;
        this.state.w92 = this.state.w99 & this.state.w92;
        // w10, which held w95 & ~w93, absorbs w97 = w96 & ~w93 and so becomes (w96 ^ w95) & ~w93.
        this.state.w10 = this.state.w97 ^ this.state.w10;
        this.state.w98 = this.state.w94 & ~this.state.w10;
        this.state.w98 = this.state.w89 ^ this.state.w98;
        this.state.w92 = this.state.w98 ^ this.state.w92;
        this.state.w92 = this.state.w92 & ~this.state.w100;
        this.state.w92 = this.state.w16 ^ this.state.w92;
        this.state.w103 = this.state.w92 ^ this.state.w103;
        // w10 keeps the w94 lanes outside it, takes w76 and goes into w23; it is then reused as
        // w97 | w93, which equals w96 | w93.
        this.state.w10 = this.state.w94 & ~this.state.w10;
        this.state.w10 = this.state.w76 ^ this.state.w10;
        this.state.w23 = this.state.w10 ^ this.state.w23;
        this.state.w10 = this.state.w97 | this.state.w93;
        // w27 (w95 & w93) takes w10 and goes into w91, which is narrowed to w99, takes w7, gains
        // the w100 lanes and is finished with w101 and w102.
        this.state.w27 = this.state.w10 ^ this.state.w27;
        this.state.w91 = this.state.w27 ^ this.state.w91;
        this.state.w91 = this.state.w99 & this.state.w91;
        this.state.w91 = this.state.w7 ^ this.state.w91;
        this.state.w91 = this.state.w91 | this.state.w100;
        this.state.w91 = this.state.w101 ^ this.state.w91;
        this.state.w91 = this.state.w91 ^ this.state.w102;
        // w86, w0 and w2 chain w10 into one value that loses the w100 lanes, takes w23 and goes
        // into w20.
        this.state.w86 = this.state.w10 ^ this.state.w86;
        this.state.w0 = this.state.w86 ^ this.state.w0;
        this.state.w2 = this.state.w0 ^ this.state.w2;
        this.state.w2 = this.state.w2 & ~this.state.w100;
        this.state.w2 = this.state.w23 ^ this.state.w2;
        // w20 changes only here; it was read as a plain input before, and the w18 masks formed
        // after w18 is updated see this value.
        this.state.w20 = this.state.w2 ^ this.state.w20;
        // w2 = (w95 & w97) ^ w97 reduces to w97 & ~w95; w99 is kept where that is clear, w88 is
        // added, and the result goes through w21 into w104.
        this.state.w2 = this.state.w95 & this.state.w97;
        this.state.w2 = this.state.w97 ^ this.state.w2;
        this.state.w2 = this.state.w99 & ~this.state.w2;
        this.state.w2 = this.state.w88 ^ this.state.w2;
        this.state.w21 = this.state.w2 ^ this.state.w21;
        this.state.w104 = this.state.w21 ^ this.state.w104;
        // w29 = ((w29 & ~w17) ^ w47) & w26, widened by w30 and flipped by w75, is added to w74 and
        // goes into w105. w106 then loses the w105 lanes, and w107 becomes the w105 lanes that
        // were clear in w107.
        this.state.w29 = this.state.w29 & ~this.state.w17;
        this.state.w29 = this.state.w47 ^ this.state.w29;
        this.state.w29 = this.state.w29 & this.state.w26;
        this.state.w29 = this.state.w30 | this.state.w29;
        this.state.w29 = this.state.w75 ^ this.state.w29;
        this.state.w74 = this.state.w29 ^ this.state.w74;
        this.state.w105 = this.state.w74 ^ this.state.w105;
        this.state.w106 = this.state.w106 & ~this.state.w105;
        this.state.w107 = this.state.w105 & ~this.state.w107;
        // w74 = w26 & ~(w17 | w47) keeps the w26 lanes where w17 and w47 are both clear; it goes
        // into w58, which is narrowed by w35, takes w31 and goes into w108, and w109 also absorbs
        // w108.
        this.state.w74 = this.state.w17 | this.state.w47;
        this.state.w74 = this.state.w26 & ~this.state.w74;
        this.state.w58 = this.state.w74 ^ this.state.w58;
        this.state.w58 = this.state.w35 & this.state.w58;
        this.state.w58 = this.state.w31 ^ this.state.w58;
        this.state.w108 = this.state.w58 ^ this.state.w108;
        this.state.w109 = this.state.w108 ^ this.state.w109;
        this.state.w58 = this.state.w110 | this.state.w108;
        this.state.w31 = this.state.w111 | this.state.w58;
        this.state.w31 = this.state.w40 | this.state.w31;
        this.state.w58 = this.state.w111 | this.state.w58;
        // w74 = w108 & ~w110, so w2 = w108 & ~w74 reduces to w108 & w110; w21 = w74 ^ w111 ^ w40
        // and w88 = (w40 | w2) ^ w108.
        this.state.w74 = this.state.w108 & ~this.state.w110;
        this.state.w29 = this.state.w74 & ~this.state.w111;
        this.state.w75 = this.state.w74 & ~this.state.w40;
        this.state.w21 = this.state.w74 ^ this.state.w111;
        this.state.w21 = this.state.w21 ^ this.state.w40;
        this.state.w2 = this.state.w108 & ~this.state.w74;
        this.state.w88 = this.state.w40 | this.state.w2;
        this.state.w88 = this.state.w108 ^ this.state.w88;
        // w97 reads the entry value of w43, which is first written just below; w58 takes w2, loses
        // the w40 lanes and takes w108.
        this.state.w97 = this.state.w2 ^ this.state.w111;
        this.state.w97 = this.state.w97 & ~this.state.w40;
        this.state.w97 = this.state.w43 ^ this.state.w97;
        this.state.w58 = this.state.w2 ^ this.state.w58;
        this.state.w58 = this.state.w58 & ~this.state.w40;
        this.state.w58 = this.state.w108 ^ this.state.w58;
        this.state.w2 = this.state.w74 & ~this.state.w111;
        this.state.w43 = this.state.w111 | this.state.w74;
        this.state.w42 = this.state.w43 ^ this.state.w42;
        this.state.w43 = this.state.w108 & ~this.state.w111;
        this.state.w23 = this.state.w108 & this.state.w110;
        // w0 = w110 ^ w108 is the most-used mask of the rest of this group: w86 combines it with
        // w111 and w23 (w108 & w110) and goes into w41, and w43 absorbs it before gaining the w40
        // lanes.
        this.state.w0 = this.state.w110 ^ this.state.w108;
        this.state.w86 = this.state.w0 & ~this.state.w111;
        this.state.w86 = this.state.w23 ^ this.state.w86;
        this.state.w41 = this.state.w86 ^ this.state.w41;
        this.state.w86 = this.state.w0 & ~this.state.w111;
        this.state.w86 = this.state.w74 ^ this.state.w86;
        this.state.w43 = this.state.w0 ^ this.state.w43;
        this.state.w43 = this.state.w40 | this.state.w43;
        // w74 is reused as w110 & ~w108. w23 = (w111 | w74) ^ w0 goes into w43; rebuilt as (w111 |
        // w74) ^ w110, it sets w10 and goes into w75.
        this.state.w74 = this.state.w110 & ~this.state.w108;
        this.state.w23 = this.state.w111 | this.state.w74;
        this.state.w23 = this.state.w0 ^ this.state.w23;
        this.state.w43 = this.state.w23 ^ this.state.w43;
        this.state.w23 = this.state.w111 | this.state.w74;
        this.state.w23 = this.state.w110 ^ this.state.w23;
        this.state.w10 = this.state.w40 | this.state.w23;
        this.state.w75 = this.state.w23 ^ this.state.w75;
        // w23 = w74 | w108 reduces to w110 | w108. w23 & ~w111 is computed three times into w101,
        // and each copy is finished differently: into w25 and w31, into w10 with w108, and with
        // w0, w40 and w2.
        this.state.w23 = this.state.w74 | this.state.w108;
        this.state.w101 = this.state.w23 & ~this.state.w111;
        this.state.w25 = this.state.w101 ^ this.state.w25;
        this.state.w31 = this.state.w101 ^ this.state.w31;
        this.state.w101 = this.state.w23 & ~this.state.w111;
        this.state.w101 = this.state.w108 ^ this.state.w101;
        this.state.w10 = this.state.w101 ^ this.state.w10;
        this.state.w101 = this.state.w23 & ~this.state.w111;
        this.state.w101 = this.state.w0 ^ this.state.w101;
        this.state.w101 = this.state.w40 | this.state.w101;
        this.state.w2 = this.state.w23 ^ this.state.w2;
        this.state.w101 = this.state.w2 ^ this.state.w101;
        this.state.w2 = this.state.w74 & ~this.state.w111;
        this.state.w2 = this.state.w0 ^ this.state.w2;
        this.state.w2 = this.state.w40 | this.state.w2;
        this.state.w2 = this.state.w109 ^ this.state.w2;
        this.state.w29 = this.state.w74 ^ this.state.w29;
        this.state.w29 = this.state.w29 ^ this.state.w40;
        // This group starts from words not yet written: w112 to w117 and w59 still hold their
        // entry values. w112, w113 and w115 chain them into w118, which drives the masks below.
        this.state.w112 = this.state.w114 & ~this.state.w112;
        this.state.w113 = this.state.w112 & ~this.state.w113;
        this.state.w113 = this.state.w59 & ~this.state.w113;
        this.state.w115 = this.state.w113 ^ this.state.w115;
        this.state.w115 = this.state.w115 | this.state.w116;
        this.state.w115 = this.state.w117 ^ this.state.w115;
        this.state.w118 = this.state.w115 ^ this.state.w118;
        this.state.w115 = this.state.w118 & ~this.state.w119;
        this.state.w115 = this.state.w115 & ~this.state.w120;
        this.state.w117 = this.state.w118 & this.state.w121;
        this.state.w117 = this.state.w122 ^ this.state.w117;
        this.state.w113 = this.state.w121 ^ this.state.w118;
        // w59 = w123 ^ (w118 & ~w123) reduces to w123 | w118 before w120 is added; w112, w125 and
        // w114 are built from w118 against w121, w124 and w123, and w125 is finally widened by
        // w102.
        this.state.w59 = this.state.w118 & ~this.state.w123;
        this.state.w59 = this.state.w123 ^ this.state.w59;
        this.state.w59 = this.state.w59 | this.state.w120;
        this.state.w112 = this.state.w118 & this.state.w121;
        this.state.w112 = this.state.w125 ^ this.state.w112;
        this.state.w125 = this.state.w118 & ~this.state.w124;
        this.state.w125 = this.state.w123 ^ this.state.w125;
        this.state.w114 = this.state.w125 | this.state.w120;
        this.state.w114 = this.state.w113 ^ this.state.w114;
        this.state.w125 = this.state.w125 | this.state.w120;
        this.state.w125 = this.state.w112 ^ this.state.w125;
        this.state.w125 = this.state.w102 | this.state.w125;
        this.state.w112 = this.state.w118 & ~this.state.w122;
        this.state.w112 = this.state.w126 ^ this.state.w112;
        this.state.w59 = this.state.w112 ^ this.state.w59;
        this.state.w127 = this.state.w118 & this.state.w127;
        this.state.w127 = this.state.w120 | this.state.w127;
        this.state.w112 = this.state.w118 & ~this.state.w121;
        this.state.w112 = this.state.w124 ^ this.state.w112;
        this.state.w127 = this.state.w112 ^ this.state.w127;
        this.state.w125 = this.state.w127 ^ this.state.w125;
        // w128 is used twice: (w118 & ~w128) ^ w119 goes into w115, and the rebuilt (w118 & ~w124
        // & ~w120) ^ w117, with the w102 lanes cleared, takes w114.
        this.state.w128 = this.state.w118 & ~this.state.w128;
        this.state.w128 = this.state.w119 ^ this.state.w128;
        this.state.w115 = this.state.w128 ^ this.state.w115;
        this.state.w128 = this.state.w118 & ~this.state.w124;
        this.state.w128 = this.state.w128 & ~this.state.w120;
        this.state.w128 = this.state.w117 ^ this.state.w128;
        this.state.w128 = this.state.w128 & ~this.state.w102;
        this.state.w128 = this.state.w114 ^ this.state.w128;
        this.state.w124 = this.state.w118 & this.state.w124;
        this.state.w124 = this.state.w123 ^ this.state.w124;
        this.state.w129 = this.state.w124 ^ this.state.w129;
        this.state.w129 = this.state.w102 | this.state.w129;
        this.state.w129 = this.state.w59 ^ this.state.w129;
        // w59 keeps the w130 lanes where w129 is clear, takes w125 and goes into w116. w129, w125,
        // w128, w124 and w115 stay live and are finished later with w130 and w147 into w138, w148
        // and w150.
        this.state.w59 = this.state.w130 & ~this.state.w129;
        this.state.w59 = this.state.w125 ^ this.state.w59;
        this.state.w116 = this.state.w59 ^ this.state.w116;
        this.state.w59 = this.state.w94 & ~this.state.w116;
        this.state.w123 = this.state.w100 & ~this.state.w59;
        this.state.w114 = this.state.w59 ^ this.state.w100;
        this.state.w114 = this.state.w114 & ~this.state.w105;
        this.state.w117 = this.state.w100 & this.state.w59;
        this.state.w117 = this.state.w117 & ~this.state.w105;
        this.state.w117 = this.state.w59 ^ this.state.w117;
        // w119 = w94 & ~w59 reduces to w94 & w116, since w59 is w94 & ~w116. w127 = w119 ^ (w100 &
        // ~w119) is w119 | w100, and w119 is reused as w105 | (w100 & ~w119).
        this.state.w119 = this.state.w94 & ~this.state.w59;
        this.state.w127 = this.state.w100 & ~this.state.w119;
        this.state.w127 = this.state.w119 ^ this.state.w127;
        this.state.w119 = this.state.w100 & ~this.state.w119;
        this.state.w119 = this.state.w105 | this.state.w119;
        this.state.w112 = this.state.w100 & ~this.state.w59;
        // w126 = w116 ^ w94 gives w113, w109, w0 and w123. Narrowed to the w100 lanes outside it
        // and flipped by w59, it goes into w106, and w131 is then kept only where w106 is clear.
        this.state.w126 = this.state.w116 ^ this.state.w94;
        this.state.w113 = this.state.w100 & this.state.w126;
        this.state.w113 = this.state.w59 ^ this.state.w113;
        this.state.w109 = this.state.w100 & this.state.w126;
        this.state.w0 = this.state.w126 ^ this.state.w100;
        this.state.w0 = this.state.w0 & ~this.state.w105;
        this.state.w123 = this.state.w126 ^ this.state.w123;
        this.state.w119 = this.state.w123 ^ this.state.w119;
        this.state.w126 = this.state.w100 & ~this.state.w126;
        this.state.w126 = this.state.w59 ^ this.state.w126;
        this.state.w106 = this.state.w126 ^ this.state.w106;
        this.state.w106 = this.state.w131 & ~this.state.w106;
        this.state.w126 = this.state.w116 & this.state.w94;
        this.state.w126 = this.state.w100 & this.state.w126;
        this.state.w126 = this.state.w94 ^ this.state.w126;
        this.state.w126 = this.state.w105 | this.state.w126;
        this.state.w59 = this.state.w100 & ~this.state.w116;
        this.state.w126 = this.state.w59 ^ this.state.w126;
        // w52 becomes the w116 lanes where w52 was clear, takes w5 and goes into w118; w54 loses
        // the w116 lanes, takes w55 and goes into w17.
        this.state.w52 = this.state.w116 & ~this.state.w52;
        this.state.w52 = this.state.w5 ^ this.state.w52;
        this.state.w118 = this.state.w52 ^ this.state.w118;
        this.state.w54 = this.state.w54 & ~this.state.w116;
        this.state.w54 = this.state.w55 ^ this.state.w54;
        // w17 changes here for the only time after its first update; the w17 | w47 and w47 & ~w17
        // masks formed after this use the new value, unlike the earlier ones of the same shape.
        this.state.w17 = this.state.w54 ^ this.state.w17;
        // w54 = w116 | w94 goes into w133; w52 and w5 are built from w105 against w133 and w54 and
        // bounded by w131, and w133 then gains the w105 lanes.
        this.state.w54 = this.state.w116 | this.state.w94;
        this.state.w133 = this.state.w54 ^ this.state.w133;
        this.state.w52 = this.state.w105 & ~this.state.w133;
        this.state.w52 = this.state.w127 ^ this.state.w52;
        this.state.w52 = this.state.w131 & ~this.state.w52;
        this.state.w133 = this.state.w105 | this.state.w133;
        this.state.w5 = this.state.w105 & ~this.state.w54;
        this.state.w5 = this.state.w123 ^ this.state.w5;
        this.state.w5 = this.state.w131 & this.state.w5;
        this.state.w123 = this.state.w100 & this.state.w116;
        this.state.w22 = this.state.w116 & ~this.state.w22;
        this.state.w22 = this.state.w55 ^ this.state.w22;
        this.state.w132 = this.state.w22 ^ this.state.w132;
        // Masks of w132 against w1 and w103 are set here for the w3 group. w7 = w132 | (w1 &
        // ~w132) reduces to w132 | w1, the same value as w76.
        this.state.w22 = this.state.w103 & this.state.w132;
        this.state.w55 = this.state.w1 ^ this.state.w132;
        this.state.w59 = this.state.w1 & this.state.w132;
        this.state.w23 = this.state.w1 & ~this.state.w132;
        this.state.w7 = this.state.w132 | this.state.w23;
        this.state.w27 = this.state.w132 & ~this.state.w1;
        this.state.w76 = this.state.w132 | this.state.w1;
        // w92 = w116 ^ (w100 & ~w116) reduces to w116 | w100, and w16 keeps its lanes outside
        // w105.
        this.state.w92 = this.state.w100 & ~this.state.w116;
        this.state.w92 = this.state.w116 ^ this.state.w92;
        this.state.w16 = this.state.w92 & ~this.state.w105;
        this.state.w56 = this.state.w116 & this.state.w56;
        this.state.w56 = this.state.w24 ^ this.state.w56;
        this.state.w134 = this.state.w56 ^ this.state.w134;
        // w135 absorbs w116 and goes into w107 (the w105 lanes that were clear in the old w107)
        // and into w0, which is narrowed by w131 and takes w107.
        this.state.w135 = this.state.w116 ^ this.state.w135;
        this.state.w107 = this.state.w135 ^ this.state.w107;
        this.state.w0 = this.state.w135 ^ this.state.w0;
        this.state.w0 = this.state.w131 & this.state.w0;
        this.state.w0 = this.state.w107 ^ this.state.w0;
        // w107 is reused as w116 & ~w94; through w109 and w114 it reaches w106, and through w136,
        // widened by w49, it reaches w137.
        this.state.w107 = this.state.w116 & ~this.state.w94;
        this.state.w109 = this.state.w107 ^ this.state.w109;
        this.state.w114 = this.state.w109 ^ this.state.w114;
        this.state.w106 = this.state.w114 ^ this.state.w106;
        this.state.w136 = this.state.w107 ^ this.state.w136;
        this.state.w136 = this.state.w136 & ~this.state.w105;
        this.state.w136 = this.state.w113 ^ this.state.w136;
        this.state.w136 = this.state.w131 & this.state.w136;
        this.state.w136 = this.state.w117 ^ this.state.w136;
        this.state.w136 = this.state.w49 | this.state.w136;
        this.state.w123 = this.state.w107 ^ this.state.w123;
        this.state.w123 = this.state.w131 & ~this.state.w123;
        this.state.w123 = this.state.w119 ^ this.state.w123;
        this.state.w136 = this.state.w123 ^ this.state.w136;
        this.state.w137 = this.state.w136 ^ this.state.w137;
        // w136 = w107 ^ (w100 & w107) reduces to w107 & ~w100; after losing the w105 lanes and
        // taking w54 it goes into w52, which drops the w49 lanes and takes w106 and w130.
        this.state.w136 = this.state.w100 & this.state.w107;
        this.state.w136 = this.state.w107 ^ this.state.w136;
        this.state.w136 = this.state.w136 & ~this.state.w105;
        this.state.w136 = this.state.w54 ^ this.state.w136;
        this.state.w52 = this.state.w136 ^ this.state.w52;
        this.state.w52 = this.state.w52 & ~this.state.w49;
        this.state.w52 = this.state.w106 ^ this.state.w52;
        this.state.w52 = this.state.w52 ^ this.state.w130;
        this.state.w112 = this.state.w107 ^ this.state.w112;
        this.state.w16 = this.state.w112 ^ this.state.w16;
        this.state.w5 = this.state.w16 ^ this.state.w5;
        // w107 = w94 | (w116 & ~w94) reduces to w94 | w116; w16 is built from it with w100, w105,
        // w92, w131, w126, w49 and w0, and goes into w47.
        this.state.w107 = this.state.w94 | this.state.w107;
        this.state.w16 = this.state.w107 ^ this.state.w100;
        this.state.w16 = this.state.w16 & ~this.state.w105;
        this.state.w16 = this.state.w92 ^ this.state.w16;
        this.state.w16 = this.state.w131 & ~this.state.w16;
        this.state.w16 = this.state.w126 ^ this.state.w16;
        this.state.w16 = this.state.w49 | this.state.w16;
        this.state.w16 = this.state.w0 ^ this.state.w16;
        // w47 changes only here; earlier reads, such as the w17 | w47 masks that fed w7 and w74,
        // saw its entry value.
        this.state.w47 = this.state.w16 ^ this.state.w47;
        // With the new w17 and w47, w16 = w47 ^ (w17 | w47) reduces to w17 & ~w47, while w0, w92
        // and w106 all get w47 & ~w17: lane w17=1, w47=0 gives w16=1 and the other three 0.
        this.state.w16 = this.state.w17 | this.state.w47;
        this.state.w16 = this.state.w47 ^ this.state.w16;
        this.state.w0 = this.state.w47 & ~this.state.w17;
        this.state.w126 = this.state.w47 & ~this.state.w91;
        this.state.w92 = this.state.w47 & ~this.state.w17;
        this.state.w112 = this.state.w17 | this.state.w47;
        this.state.w106 = this.state.w47 & ~this.state.w17;
        // w107 = (w100 & w107) ^ w54 goes into w133, which is narrowed by w131, takes the
        // w105-widened w107 with w127, drops the w49 lanes, takes w5 and goes into w12.
        this.state.w107 = this.state.w100 & this.state.w107;
        this.state.w107 = this.state.w54 ^ this.state.w107;
        this.state.w133 = this.state.w107 ^ this.state.w133;
        this.state.w133 = this.state.w131 & this.state.w133;
        this.state.w107 = this.state.w105 | this.state.w107;
        this.state.w107 = this.state.w127 ^ this.state.w107;
        this.state.w133 = this.state.w107 ^ this.state.w133;
        this.state.w133 = this.state.w133 & ~this.state.w49;
        this.state.w133 = this.state.w5 ^ this.state.w133;
        // w12 changes only here; it was read once before as a mask on w11, and later reads see
        // this value.
        this.state.w12 = this.state.w133 ^ this.state.w12;
        // w129 keeps its lanes clear in w130, takes w125 and goes into w138, which drives the
        // group over w79, w87, w6 and w93.
        this.state.w129 = this.state.w129 & ~this.state.w130;
        this.state.w129 = this.state.w125 ^ this.state.w129;
        this.state.w138 = this.state.w129 ^ this.state.w138;
        // Values fixed earlier meet w138 here: w83 = w6 & w79, w85 = w79 & ~w6, w15 = w6 ^ w79 and
        // w80 = w6 & ~w79. w129 = (w79 ^ w138) & ~w87, and w125 and w133 are likewise cleared in
        // the w87 lanes.
        this.state.w129 = this.state.w79 ^ this.state.w138;
        this.state.w129 = this.state.w129 & ~this.state.w87;
        this.state.w125 = this.state.w138 & this.state.w83;
        this.state.w125 = this.state.w125 & ~this.state.w87;
        this.state.w133 = this.state.w138 & this.state.w85;
        this.state.w133 = this.state.w15 ^ this.state.w133;
        this.state.w133 = this.state.w133 & ~this.state.w87;
        // w5 = w15 ^ (w138 & w15) reduces to w15 & ~w138, and w107 = w138 & ~w79 & w87.
        this.state.w5 = this.state.w138 & this.state.w15;
        this.state.w5 = this.state.w15 ^ this.state.w5;
        this.state.w107 = this.state.w138 & ~this.state.w79;
        this.state.w107 = this.state.w107 & this.state.w87;
        // w127 = w138 & ~w6 is computed twice: added to w82 (w6 & ~w79 & ~w87) and narrowed to
        // w93, and with w9 added into w133; the sum then gains the w99 lanes.
        this.state.w127 = this.state.w138 & ~this.state.w6;
        this.state.w82 = this.state.w127 ^ this.state.w82;
        this.state.w82 = this.state.w93 & this.state.w82;
        this.state.w127 = this.state.w138 & ~this.state.w6;
        this.state.w127 = this.state.w9 ^ this.state.w127;
        this.state.w133 = this.state.w127 ^ this.state.w133;
        this.state.w82 = this.state.w133 ^ this.state.w82;
        this.state.w82 = this.state.w82 | this.state.w99;
        this.state.w133 = this.state.w80 ^ this.state.w138;
        this.state.w133 = this.state.w133 ^ this.state.w87;
        // w127 = w79 ^ (w138 & ~w79) reduces to w79 | w138; via w54 and w93 it finishes w82, which
        // goes into w8.
        this.state.w127 = this.state.w138 & ~this.state.w79;
        this.state.w127 = this.state.w79 ^ this.state.w127;
        this.state.w54 = this.state.w127 & ~this.state.w87;
        this.state.w54 = this.state.w15 ^ this.state.w54;
        this.state.w127 = this.state.w87 | this.state.w127;
        this.state.w127 = this.state.w138 ^ this.state.w127;
        this.state.w127 = this.state.w93 & this.state.w127;
        this.state.w127 = this.state.w54 ^ this.state.w127;
        this.state.w82 = this.state.w127 ^ this.state.w82;
        this.state.w8 = this.state.w82 ^ this.state.w8;
        // w82, w127 and w136 all start from w8 & ~w84, and w136 = w8 ^ that reduces to w8 & w84;
        // w54, w123 and w119 combine w8 with the w132 masks and w12.
        this.state.w82 = this.state.w8 & ~this.state.w84;
        this.state.w127 = this.state.w8 & ~this.state.w84;
        this.state.w54 = this.state.w23 & this.state.w8;
        this.state.w54 = this.state.w12 | this.state.w54;
        this.state.w136 = this.state.w8 & ~this.state.w84;
        this.state.w136 = this.state.w8 ^ this.state.w136;
        this.state.w123 = this.state.w55 & ~this.state.w8;
        this.state.w119 = this.state.w8 & ~this.state.w27;
        this.state.w119 = this.state.w119 & ~this.state.w12;
        // w117 = (w138 & ~w79) ^ w83 goes into w81, which is narrowed by w93; w117 is then reused
        // as (w138 & w83) ^ w15.
        this.state.w117 = this.state.w138 & ~this.state.w79;
        this.state.w117 = this.state.w83 ^ this.state.w117;
        this.state.w81 = this.state.w117 ^ this.state.w81;
        this.state.w81 = this.state.w93 & this.state.w81;
        this.state.w117 = this.state.w138 & this.state.w83;
        this.state.w117 = this.state.w15 ^ this.state.w117;
        // w113 = w138 & w6 feeds w107 (narrowed by w93, w125 added, w99 set) and, widened by w87
        // and flipped by w5, w81.
        this.state.w113 = this.state.w138 & this.state.w6;
        this.state.w107 = this.state.w113 ^ this.state.w107;
        this.state.w107 = this.state.w93 & this.state.w107;
        this.state.w107 = this.state.w125 ^ this.state.w107;
        this.state.w107 = this.state.w99 | this.state.w107;
        this.state.w113 = this.state.w87 | this.state.w113;
        this.state.w113 = this.state.w5 ^ this.state.w113;
        this.state.w81 = this.state.w113 ^ this.state.w81;
        this.state.w80 = this.state.w138 & this.state.w80;
        this.state.w80 = this.state.w79 ^ this.state.w80;
        this.state.w4 = this.state.w80 ^ this.state.w4;
        this.state.w4 = this.state.w93 & ~this.state.w4;
        // w85 absorbs w138. w80 is rebuilt from w138 & ~w83, w53, w87 and w117, and w32 and w107
        // carry it into w121.
        this.state.w85 = this.state.w85 ^ this.state.w138;
        this.state.w80 = this.state.w138 & ~this.state.w83;
        this.state.w80 = this.state.w53 ^ this.state.w80;
        this.state.w80 = this.state.w87 & ~this.state.w80;
        this.state.w80 = this.state.w117 ^ this.state.w80;
        this.state.w32 = this.state.w80 ^ this.state.w32;
        this.state.w107 = this.state.w32 ^ this.state.w107;
        this.state.w121 = this.state.w107 ^ this.state.w121;
        // w113 = w121 & ~w53 reduces to w121 & w132, the same value as w32, and w114, w109, w135
        // and w56 all start as w103 & w53.
        this.state.w107 = this.state.w118 & this.state.w121;
        this.state.w32 = this.state.w121 & this.state.w132;
        this.state.w80 = this.state.w103 & this.state.w32;
        this.state.w22 = this.state.w32 ^ this.state.w22;
        this.state.w53 = this.state.w121 & ~this.state.w132;
        this.state.w113 = this.state.w121 & ~this.state.w53;
        this.state.w5 = this.state.w103 & ~this.state.w113;
        this.state.w125 = this.state.w103 & ~this.state.w53;
        this.state.w114 = this.state.w103 & this.state.w53;
        this.state.w109 = this.state.w103 & this.state.w53;
        this.state.w135 = this.state.w103 & this.state.w53;
        this.state.w135 = this.state.w132 ^ this.state.w135;
        this.state.w80 = this.state.w53 ^ this.state.w80;
        this.state.w56 = this.state.w103 & this.state.w53;
        this.state.w53 = this.state.w103 & ~this.state.w53;
        this.state.w53 = this.state.w132 ^ this.state.w53;
        // w24 = w121 ^ (w103 & ~w121) reduces to w121 | w103; w98 = w132 ^ w121 feeds w125, w89
        // and w32.
        this.state.w24 = this.state.w103 & ~this.state.w121;
        this.state.w24 = this.state.w121 ^ this.state.w24;
        this.state.w98 = this.state.w132 ^ this.state.w121;
        this.state.w125 = this.state.w98 ^ this.state.w125;
        this.state.w89 = this.state.w103 & ~this.state.w98;
        this.state.w89 = this.state.w32 ^ this.state.w89;
        this.state.w32 = this.state.w103 & this.state.w98;
        this.state.w32 = this.state.w113 ^ this.state.w32;
        // w113 is first w132 | w121, feeding w56, w5 and w72, and then w132 & ~w121, feeding w36,
        // w109 and w48; w48 = w113 | w121 is again w132 | w121.
        this.state.w113 = this.state.w132 | this.state.w121;
        this.state.w56 = this.state.w113 ^ this.state.w56;
        this.state.w5 = this.state.w113 ^ this.state.w5;
        this.state.w13 = this.state.w103 & ~this.state.w121;
        this.state.w13 = this.state.w98 ^ this.state.w13;
        this.state.w72 = this.state.w103 & ~this.state.w121;
        this.state.w72 = this.state.w113 ^ this.state.w72;
        this.state.w113 = this.state.w132 & ~this.state.w121;
        this.state.w36 = this.state.w103 & this.state.w113;
        this.state.w109 = this.state.w113 ^ this.state.w109;
        this.state.w48 = this.state.w113 | this.state.w121;
        this.state.w64 = this.state.w103 & this.state.w48;
        this.state.w64 = this.state.w98 ^ this.state.w64;
        this.state.w65 = this.state.w103 & this.state.w48;
        this.state.w65 = this.state.w132 ^ this.state.w65;
        // w9 still holds w79 & ~w6; w139 is built from it, w15, w87 and w117, goes into w4, loses
        // the w99 lanes, takes w81 and goes into w140.
        this.state.w139 = this.state.w138 & ~this.state.w9;
        this.state.w139 = this.state.w15 ^ this.state.w139;
        this.state.w139 = this.state.w87 | this.state.w139;
        this.state.w139 = this.state.w117 ^ this.state.w139;
        this.state.w4 = this.state.w139 ^ this.state.w4;
        this.state.w4 = this.state.w4 & ~this.state.w99;
        this.state.w4 = this.state.w81 ^ this.state.w4;
        this.state.w140 = this.state.w4 ^ this.state.w140;
        // w4 = w104 ^ (w140 & ~w104) reduces to w104 | w140; w81, w139 and w117 take the other
        // splits of w140 against w104.
        this.state.w4 = this.state.w140 & ~this.state.w104;
        this.state.w4 = this.state.w104 ^ this.state.w4;
        this.state.w81 = this.state.w140 & ~this.state.w104;
        this.state.w139 = this.state.w104 ^ this.state.w140;
        this.state.w117 = this.state.w140 & this.state.w104;
        // w9 is rebuilt from the same old w9 as (w138 & ~w9) ^ w83 and goes into w129; w9 and w129
        // then split w93 by it, and with w133 and w99 the result goes into w78.
        this.state.w9 = this.state.w138 & ~this.state.w9;
        this.state.w9 = this.state.w83 ^ this.state.w9;
        this.state.w129 = this.state.w9 ^ this.state.w129;
        this.state.w9 = this.state.w93 & ~this.state.w129;
        this.state.w9 = this.state.w133 ^ this.state.w9;
        this.state.w129 = this.state.w93 & this.state.w129;
        this.state.w133 = this.state.w6 ^ this.state.w138;
        this.state.w133 = this.state.w133 & ~this.state.w87;
        this.state.w133 = this.state.w85 ^ this.state.w133;
        this.state.w129 = this.state.w133 ^ this.state.w129;
        this.state.w129 = this.state.w129 & ~this.state.w99;
        this.state.w129 = this.state.w9 ^ this.state.w129;
        this.state.w78 = this.state.w129 ^ this.state.w78;
        // With w78 done, w129, w133, w142 and w15 split the lanes by w47 and w78 (either set, both
        // set, exactly one set, w47 without w78), and each is combined with w17 into w9, w85, w83,
        // w141, w143, w144, w145, w146 and a rebuilt w129 = w78 & ~w47.
        this.state.w129 = this.state.w47 | this.state.w78;
        this.state.w106 = this.state.w129 ^ this.state.w106;
        this.state.w9 = this.state.w129 & ~this.state.w47;
        this.state.w9 = this.state.w17 | this.state.w9;
        this.state.w133 = this.state.w78 & this.state.w47;
        this.state.w85 = this.state.w17 | this.state.w133;
        this.state.w85 = this.state.w129 ^ this.state.w85;
        this.state.w83 = this.state.w17 | this.state.w133;
        this.state.w15 = this.state.w47 & ~this.state.w133;
        this.state.w141 = this.state.w15 ^ this.state.w17;
        this.state.w92 = this.state.w78 ^ this.state.w92;
        this.state.w142 = this.state.w78 ^ this.state.w47;
        this.state.w143 = this.state.w17 | this.state.w142;
        this.state.w143 = this.state.w133 ^ this.state.w143;
        this.state.w144 = this.state.w142 & ~this.state.w17;
        this.state.w144 = this.state.w129 ^ this.state.w144;
        this.state.w129 = this.state.w78 & ~this.state.w47;
        this.state.w83 = this.state.w129 ^ this.state.w83;
        this.state.w145 = this.state.w129 & ~this.state.w17;
        this.state.w145 = this.state.w47 ^ this.state.w145;
        this.state.w146 = this.state.w129 & ~this.state.w17;
        this.state.w129 = this.state.w129 & ~this.state.w17;
        this.state.w129 = this.state.w142 ^ this.state.w129;
        // w147 = ((w124 ^ w147) | w102) ^ w115, and w115 = (w130 & ~w147) ^ w128 goes into w148.
        this.state.w147 = this.state.w124 ^ this.state.w147;
        this.state.w147 = this.state.w102 | this.state.w147;
        this.state.w147 = this.state.w115 ^ this.state.w147;
        this.state.w115 = this.state.w130 & ~this.state.w147;
        this.state.w115 = this.state.w128 ^ this.state.w115;
        this.state.w148 = this.state.w115 ^ this.state.w148;
        // w148 is applied to words left from the w11 group: w67, w68, w69, w51 and w71 gain its
        // lanes (x | w148), while w37, w62 and w50 lose them (x & ~w148), and each then takes a
        // partner. With x=0101 and w148=0011, these give 0111 and 0100.
        this.state.w67 = this.state.w148 | this.state.w67;
        this.state.w67 = this.state.w34 ^ this.state.w67;
        this.state.w67 = this.state.w45 | this.state.w67;
        this.state.w68 = this.state.w148 | this.state.w68;
        this.state.w68 = this.state.w73 ^ this.state.w68;
        this.state.w69 = this.state.w148 | this.state.w69;
        this.state.w69 = this.state.w38 ^ this.state.w69;
        this.state.w69 = this.state.w69 & ~this.state.w45;
        this.state.w37 = this.state.w37 & ~this.state.w148;
        this.state.w37 = this.state.w66 ^ this.state.w37;
        this.state.w51 = this.state.w148 | this.state.w51;
        this.state.w51 = this.state.w70 ^ this.state.w51;
        this.state.w51 = this.state.w45 | this.state.w51;
        this.state.w51 = this.state.w37 ^ this.state.w51;
        // w51 goes into w35; the new w35 then sets w51 = w35 | w17 and w37 = w112 & ~w35, where
        // w112 is w17 | w47.
        this.state.w35 = this.state.w51 ^ this.state.w35;
        this.state.w51 = this.state.w35 | this.state.w17;
        this.state.w37 = this.state.w112 & ~this.state.w35;
        this.state.w71 = this.state.w148 | this.state.w71;
        this.state.w71 = this.state.w28 ^ this.state.w71;
        this.state.w67 = this.state.w71 ^ this.state.w67;
        // w18 changes only here; all its earlier reads, starting with w15 = w17 & w18, saw the
        // entry value.
        this.state.w18 = this.state.w67 ^ this.state.w18;
        // w67 keeps the w137 lanes outside w104 & ~w18. w71, w28, w38, w73 and w34 all get w20 &
        // ~w18, and w66 becomes w17 & ~(w20 & w18).
        this.state.w67 = this.state.w104 & ~this.state.w18;
        this.state.w67 = this.state.w137 & ~this.state.w67;
        this.state.w71 = this.state.w20 & ~this.state.w18;
        this.state.w28 = this.state.w20 & ~this.state.w18;
        this.state.w70 = this.state.w20 & this.state.w18;
        this.state.w66 = this.state.w20 & this.state.w18;
        this.state.w66 = this.state.w17 & ~this.state.w66;
        this.state.w38 = this.state.w20 & ~this.state.w18;
        this.state.w81 = this.state.w18 & this.state.w81;
        this.state.w139 = this.state.w139 & ~this.state.w18;
        this.state.w73 = this.state.w20 & ~this.state.w18;
        this.state.w73 = this.state.w73 & this.state.w17;
        this.state.w34 = this.state.w20 & ~this.state.w18;
        this.state.w62 = this.state.w62 & ~this.state.w148;
        this.state.w62 = this.state.w33 ^ this.state.w62;
        this.state.w62 = this.state.w45 | this.state.w62;
        this.state.w62 = this.state.w68 ^ this.state.w62;
        this.state.w120 = this.state.w62 ^ this.state.w120;
        // w50 loses the w148 lanes and takes w57, then joins w69 in w3.
        this.state.w50 = this.state.w50 & ~this.state.w148;
        this.state.w50 = this.state.w57 ^ this.state.w50;
        this.state.w69 = this.state.w50 ^ this.state.w69;
        this.state.w3 = this.state.w69 ^ this.state.w3;
        // This group reads values set after w132 was finished: w27 = w132 & ~w1, w55 = w1 ^ w132,
        // w59 = w1 & w132, w23 = w1 & ~w132, and w7 and w76 both w132 | w1. Most terms combine one
        // of these with w3, then w8 and then w12.
        this.state.w69 = this.state.w3 & this.state.w27;
        this.state.w69 = this.state.w69 & ~this.state.w8;
        this.state.w50 = this.state.w27 ^ this.state.w3;
        this.state.w50 = this.state.w8 | this.state.w50;
        // w57 = (w3 & w1) ^ w59 is w1 & (w3 ^ w132): lane w1=1, w3=0, w132=1 gives 0 ^ 1 = 1, and
        // w1=1, w3=1, w132=1 gives 1 ^ 1 = 0.
        this.state.w57 = this.state.w3 & this.state.w1;
        this.state.w57 = this.state.w59 ^ this.state.w57;
        this.state.w59 = this.state.w57 & ~this.state.w8;
        this.state.w62 = this.state.w3 & this.state.w7;
        this.state.w62 = this.state.w8 | this.state.w62;
        // w68 = (w3 & ~w76) ^ w55 is shared by w123 and a later w57; w123, which held w55 & ~w8,
        // is finished with it, w12 and w69.
        this.state.w68 = this.state.w3 & ~this.state.w76;
        this.state.w68 = this.state.w55 ^ this.state.w68;
        this.state.w123 = this.state.w68 ^ this.state.w123;
        this.state.w123 = this.state.w123 & ~this.state.w12;
        this.state.w123 = this.state.w69 ^ this.state.w123;
        this.state.w69 = this.state.w3 & ~this.state.w1;
        this.state.w69 = this.state.w55 ^ this.state.w69;
        this.state.w62 = this.state.w69 ^ this.state.w62;
        // w69 = w1 ^ (w3 & w1) reduces to w1 & ~w3 before the w8 lanes are set, and w23 = w3 & w23
        // keeps the lanes set in w3 and w1 but clear in w132.
        this.state.w69 = this.state.w3 & this.state.w1;
        this.state.w69 = this.state.w1 ^ this.state.w69;
        this.state.w69 = this.state.w8 | this.state.w69;
        this.state.w23 = this.state.w3 & this.state.w23;
        this.state.w50 = this.state.w23 ^ this.state.w50;
        this.state.w50 = this.state.w50 | this.state.w12;
        this.state.w23 = this.state.w3 & this.state.w1;
        this.state.w23 = this.state.w27 ^ this.state.w23;
        this.state.w23 = this.state.w23 & ~this.state.w8;
        this.state.w23 = this.state.w57 ^ this.state.w23;
        this.state.w23 = this.state.w23 & ~this.state.w12;
        this.state.w23 = this.state.w62 ^ this.state.w23;
        this.state.w62 = this.state.w8 | this.state.w3;
        this.state.w62 = this.state.w12 & this.state.w62;
        this.state.w57 = this.state.w3 & ~this.state.w55;
        this.state.w57 = this.state.w1 ^ this.state.w57;
        this.state.w33 = this.state.w8 | this.state.w57;
        this.state.w115 = this.state.w3 & ~this.state.w1;
        this.state.w115 = this.state.w8 | this.state.w115;
        this.state.w115 = this.state.w57 ^ this.state.w115;
        this.state.w76 = this.state.w3 & ~this.state.w76;
        this.state.w76 = this.state.w27 ^ this.state.w76;
        // w57 is rebuilt twice: (w3 & w27) ^ w132, widened by w8 and with w68 added, goes into
        // w119; (w3 & ~w132) ^ w55 then feeds w69, w62 and w59.
        this.state.w57 = this.state.w3 & this.state.w27;
        this.state.w57 = this.state.w132 ^ this.state.w57;
        this.state.w57 = this.state.w8 | this.state.w57;
        this.state.w57 = this.state.w68 ^ this.state.w57;
        this.state.w119 = this.state.w57 ^ this.state.w119;
        this.state.w57 = this.state.w3 & ~this.state.w132;
        this.state.w57 = this.state.w55 ^ this.state.w57;
        this.state.w69 = this.state.w57 ^ this.state.w69;
        this.state.w62 = this.state.w69 ^ this.state.w62;
        this.state.w69 = this.state.w12 | this.state.w69;
        this.state.w69 = this.state.w115 ^ this.state.w69;
        this.state.w59 = this.state.w57 ^ this.state.w59;
        this.state.w59 = this.state.w59 | this.state.w12;
        this.state.w59 = this.state.w76 ^ this.state.w59;
        // w76 = ((w3 & ~w27) ^ w1) & ~w8 finishes w50, and w7 = (w3 & w7) ^ w27 goes through w33
        // into w54.
        this.state.w76 = this.state.w3 & ~this.state.w27;
        this.state.w76 = this.state.w1 ^ this.state.w76;
        this.state.w76 = this.state.w76 & ~this.state.w8;
        this.state.w50 = this.state.w76 ^ this.state.w50;
        this.state.w7 = this.state.w3 & this.state.w7;
        this.state.w7 = this.state.w27 ^ this.state.w7;
        this.state.w33 = this.state.w7 ^ this.state.w33;
        this.state.w54 = this.state.w33 ^ this.state.w54;
        // w130 still has its entry value here; w147 & ~w130 with w128 goes into w150.
        this.state.w130 = this.state.w147 & ~this.state.w130;
        this.state.w130 = this.state.w128 ^ this.state.w130;
        this.state.w150 = this.state.w130 ^ this.state.w150;
        // w150 now plays the part w148 did: w41, w58, w74, w43, w25 and w42 from the w108 group
        // gain or lose its lanes and take a partner, and w41 and w43 combine into w30.
        this.state.w41 = this.state.w150 | this.state.w41;
        this.state.w41 = this.state.w97 ^ this.state.w41;
        this.state.w41 = this.state.w41 & this.state.w14;
        this.state.w58 = this.state.w58 & ~this.state.w150;
        this.state.w58 = this.state.w29 ^ this.state.w58;
        this.state.w74 = this.state.w150 | this.state.w74;
        this.state.w74 = this.state.w21 ^ this.state.w74;
        // w21 = w149 & ~w150, so w29 = w149 & ~w21 reduces to w149 & w150; w128 = w21 ^ (w21 &
        // ~w111) is w21 & w111, narrowed by w61.
        this.state.w21 = this.state.w149 & ~this.state.w150;
        this.state.w29 = this.state.w149 & ~this.state.w21;
        this.state.w97 = this.state.w63 | this.state.w29;
        this.state.w130 = this.state.w111 | this.state.w29;
        this.state.w29 = this.state.w111 | this.state.w29;
        this.state.w29 = this.state.w61 & this.state.w29;
        this.state.w128 = this.state.w21 & ~this.state.w111;
        this.state.w128 = this.state.w21 ^ this.state.w128;
        this.state.w128 = this.state.w61 & this.state.w128;
        this.state.w43 = this.state.w43 & ~this.state.w150;
        this.state.w43 = this.state.w10 ^ this.state.w43;
        this.state.w41 = this.state.w43 ^ this.state.w41;
        // w30 changes only here; every earlier read, such as the w30 lanes cleared in w15 and set
        // in w9, saw the entry value.
        this.state.w30 = this.state.w41 ^ this.state.w30;
        // w41 = w91 ^ (w30 | w91) reduces to w30 & ~w91; w43 and w41 both take its w47 lanes, and
        // w10 keeps the w90 lanes outside w47 & ~w30.
        this.state.w41 = this.state.w30 | this.state.w91;
        this.state.w41 = this.state.w91 ^ this.state.w41;
        this.state.w43 = this.state.w41 & this.state.w47;
        this.state.w41 = this.state.w41 & this.state.w47;
        this.state.w10 = this.state.w47 & ~this.state.w30;
        this.state.w10 = this.state.w90 & ~this.state.w10;
        this.state.w147 = this.state.w30 | this.state.w91;
        this.state.w33 = this.state.w147 & ~this.state.w47;
        this.state.w147 = this.state.w47 | this.state.w147;
        this.state.w7 = this.state.w150 ^ this.state.w111;
        this.state.w7 = this.state.w61 & this.state.w7;
        this.state.w27 = this.state.w150 & ~this.state.w111;
        // w27 = w149 ^ (w61 & ~(w149 ^ (w150 & ~w111))): where w61 is clear this is w149, and
        // where w61 is set the two w149 terms cancel, leaving ~(w150 & ~w111). It is then widened
        // by w63, flipped by w128 and loses the w77 lanes.
        this.state.w27 = this.state.w149 ^ this.state.w27;
        this.state.w27 = this.state.w61 & ~this.state.w27;
        this.state.w27 = this.state.w149 ^ this.state.w27;
        this.state.w27 = this.state.w63 | this.state.w27;
        this.state.w27 = this.state.w128 ^ this.state.w27;
        this.state.w27 = this.state.w27 & ~this.state.w77;
        // w25 gains the w150 lanes and takes w31; w14 is kept where that is clear, w58 is added,
        // and the result goes into w151.
        this.state.w25 = this.state.w150 | this.state.w25;
        this.state.w25 = this.state.w31 ^ this.state.w25;
        this.state.w25 = this.state.w14 & ~this.state.w25;
        this.state.w25 = this.state.w58 ^ this.state.w25;
        this.state.w151 = this.state.w25 ^ this.state.w151;
        // w151 selects between pairs built in the w3 group: w50, w119, w123 and w59 each lose or
        // gain its lanes and take a partner (w62, w54, w23, w69). The results go into w100, w6 and
        // w45, and w59 is left XORed with w14. With w50=0110 and w151=0011, w50 & ~w151 is 0100.
        this.state.w50 = this.state.w50 & ~this.state.w151;
        this.state.w50 = this.state.w62 ^ this.state.w50;
        this.state.w100 = this.state.w50 ^ this.state.w100;
        this.state.w119 = this.state.w119 & ~this.state.w151;
        this.state.w119 = this.state.w54 ^ this.state.w119;
        this.state.w6 = this.state.w119 ^ this.state.w6;
        this.state.w119 = this.state.w8 & ~this.state.w151;
        this.state.w123 = this.state.w151 | this.state.w123;
        this.state.w123 = this.state.w23 ^ this.state.w123;
        this.state.w45 = this.state.w123 ^ this.state.w45;
        this.state.w59 = this.state.w151 | this.state.w59;
        this.state.w59 = this.state.w69 ^ this.state.w59;
        this.state.w59 = this.state.w59 ^ this.state.w14;
        this.state.w136 = this.state.w136 & ~this.state.w151;
        // w42 gains the w150 lanes, takes w88, which is (w40 | w2) ^ w108, and keeps only the w14
        // lanes.
        this.state.w42 = this.state.w150 | this.state.w42;
        this.state.w42 = this.state.w88 ^ this.state.w42;
        this.state.w42 = this.state.w42 & this.state.w14;
        // w88 = w150 ^ w149 goes into w152; w69 = w152 ^ w61, and w152 then gains the w61 lanes.
        this.state.w88 = this.state.w150 ^ this.state.w149;
        this.state.w152 = this.state.w88 ^ this.state.w152;
        this.state.w69 = this.state.w152 ^ this.state.w61;
        this.state.w152 = this.state.w61 | this.state.w152;
        // w123 = w150 & ~w149 gives w23 = w123 ^ w111 ^ w61 and goes into w153; w153 is added to
        // w29, which holds w61 & (w111 | (w149 & w150)), and the sum loses the w63 lanes.
        this.state.w123 = this.state.w150 & ~this.state.w149;
        this.state.w23 = this.state.w123 ^ this.state.w111;
        this.state.w23 = this.state.w23 ^ this.state.w61;
        this.state.w153 = this.state.w123 ^ this.state.w153;
        this.state.w29 = this.state.w153 ^ this.state.w29;
        this.state.w29 = this.state.w29 & ~this.state.w63;
        // w54 and w50 both start as w150 & ~w149 & ~w111. w50 then takes w21 = w149 & ~w150, which
        // never overlaps it (one needs w150 set, the other clear), so that XOR acts as an OR.
        this.state.w54 = this.state.w123 & ~this.state.w111;
        this.state.w50 = this.state.w123 & ~this.state.w111;
        this.state.w50 = this.state.w21 ^ this.state.w50;
        // w130 = (w111 | (w149 & w150)) ^ w123 splits w61: the part outside it, plus w50, is added
        // to w29, and w130 keeps the part inside.
        this.state.w130 = this.state.w123 ^ this.state.w130;
        this.state.w62 = this.state.w61 & ~this.state.w130;
        this.state.w62 = this.state.w50 ^ this.state.w62;
        this.state.w29 = this.state.w62 ^ this.state.w29;
        this.state.w130 = this.state.w61 & this.state.w130;
        // w62 = (w150 & ~w111) ^ w21 is added to w7, which holds w61 & (w150 ^ w111), and the sum
        // loses the w63 lanes; w62 is then reused as w61 & ~(w150 & ~w111).
        this.state.w62 = this.state.w150 & ~this.state.w111;
        this.state.w62 = this.state.w21 ^ this.state.w62;
        this.state.w7 = this.state.w62 ^ this.state.w7;
        this.state.w7 = this.state.w7 & ~this.state.w63;
        this.state.w62 = this.state.w150 & ~this.state.w111;
        this.state.w62 = this.state.w61 & ~this.state.w62;
        // w50 = (w111 | w150) ^ w21: both terms are set only where w150 is clear and w111 and w149
        // are set, so lane w150=0, w149=1, w111=0 gives 0 ^ 1 = 1. w25 then gains the w61 lanes;
        // as the last step, it and the other words written in this group keep these values when
        // the method returns.
        this.state.w50 = this.state.w111 | this.state.w150;
        this.state.w50 = this.state.w21 ^ this.state.w50;
        this.state.w25 = this.state.w50 | this.state.w61;
    }
}
