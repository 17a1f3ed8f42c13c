/*
 * Runs one fixed, straight-line network of bitwise AND, OR, XOR and NOT over the words of a shared
 * CipherState, which holds every input, scratch value and result. Only bitwise operators appear,
 * with no shifts or arithmetic, so each bit position is computed on its own and one call evaluates
 * the same boolean circuit in every bit lane at once. Many fields are reused as scratch again and
 * again, and many others take in a new value by XOR with their old contents. The statement order
 * is therefore fixed, and each result depends on what earlier calls or other holders left in the
 * state.
 */
package unnamed;

/**
 * Holds nothing but the state reference, so every working value lives in the shared CipherState,
 * and two instances built on the same state change each other's results.
 */
final class BitsliceCore implements BlockTransform {
	/**
	 * Final, so an instance always works on the CipherState it was built with, and every read and
	 * write in transform goes through this one reference.
	 */
	private final CipherState state;

	/**
	 * Keeps the reference it is given, so the transform and every other holder of the same
	 * CipherState see the same words. A null argument is stored as is and only fails later, with a
	 * NullPointerException on the first state access in transform.
	 */
	BitsliceCore(CipherState cipherState) {
		this.state = cipherState;
	}

	// One fixed round of bitsliced boolean logic over the shared state words; the byte arrays are not read.
	@Override
	public final void transform(byte[] input, byte[] output) {
		// waF serves as scratch here: it is combined with waD, masked by wci, then mixed with wbK
		// before it feeds wF. In one lane with waD=1, waF=1 and wci=1, the XOR gives 0, the NOT
		// gives 1 and the AND keeps 1.
		state.waF=(state.waD ^ state.waF);
		state.waF=(state.wci & (~ state.waF));
		state.waF=(state.wbK ^ state.waF);
		// wF is one of the long-lived words. It is updated in place with XOR rather than
		// overwritten, so it carries over from call to call, and calling transform twice is not the
		// same as calling it once. Lines 18 to 55 must read the updated wF, so this line has to
		// stay ahead of them.
		state.wF=(state.waF ^ state.wF);
		// The block down to the wbP update builds scratch words from wF, wal, wN and wp. Of the
		// words it writes, only wbR and waH keep part of their old value, through XOR.
		state.waF=(state.wp | state.wF);
		state.wbK=(state.wal | state.wF);
		state.waD=(state.wF & state.wal);
		state.ws=(state.wN & state.waD);
		state.wbZ=(state.wal ^ state.wF);
		state.wbX=(state.wN & (~ state.wbZ));
		state.wbX=(state.wbK ^ state.wbX);
		state.wW=(state.wN & state.wbZ);
		// With the line above, this leaves wW equal to wbZ & ~wN, because x ^ (y & x) clears
		// exactly the lanes where y is set. For example wbZ=1 and wN=1 gives 1^1=0, while wbZ=1
		// and wN=0 gives 1.
		state.wW=(state.wbZ ^ state.wW);
		state.wce=(state.wN & (~ state.wbZ));
		state.waR=(state.wbZ ^ state.wN);
		state.wag=(state.wN & (~ state.wF));
		state.wcw=(state.wN & state.wF);
		state.wcw=(state.wbK ^ state.wcw);
		state.wbK=(state.wN & state.wF);
		state.wbK=(state.waD ^ state.wbK);
		state.waD=(state.wF & state.wp);
		state.wcx=(state.wal & (~ state.wF));
		state.wcy=(state.wN & (~ state.wcx));
		state.wcz=(state.wcx | state.wF);
		state.wcA=(state.wN & state.wcz);
		state.wcA=(state.wcx ^ state.wcA);
		// wbR is folded in by XOR instead of being replaced, so in lanes where wcz is 0 it keeps
		// the value it had before the call.
		state.wbR=(state.wcz ^ state.wbR);
		state.wcz=(state.wN & state.wcz);
		state.wcz=(state.wbZ ^ state.wcz);
		state.wcx=(state.wN & (~ state.wcx));
		state.wbZ=(state.wN & state.wF);
		state.wbZ=(state.wal ^ state.wbZ);
		state.wcB=(state.wN & (~ state.wF));
		state.wcC=(state.wF & (~ state.wal));
		state.wcD=(state.wF & (~ state.wcC));
		state.wcy=(state.wcD ^ state.wcy);
		// waH is accumulated here, masked by wV once wV is known, and XORed twice more in the wad
		// block before it feeds waI.
		state.waH=(state.wcD ^ state.waH);
		state.wcD=(state.wN & (~ state.wcC));
		state.wcD=(state.wcC ^ state.wcD);
		state.wcB=(state.wcC ^ state.wcB);
		state.wcE=(state.wN & (~ state.wcC));
		state.wcE=(state.wF ^ state.wcE);
		state.wcF=(state.wcC ^ state.wN);
		// wbP first takes in wy. The chain through wbT, wak, wO and wco then yields wcG, which
		// passes through wbd into wL.
		state.wbP=(state.wy ^ state.wbP);
		state.wcG=(state.wbP & state.wbT);
		state.wcG=(state.wak ^ state.wcG);
		state.wcG=(state.wO & (~ state.wcG));
		state.wcG=(state.wco ^ state.wcG);
		state.wbd=(state.wcG ^ state.wbd);
		state.wL=(state.wbd ^ state.wL);
		state.wbq=(state.wbP ^ state.wbq);
		state.wbq=(state.wO & (~ state.wbq));
		state.wbq=(state.waz ^ state.wbq);
		// Lanes where wG is set are cleared before wbq reaches waL. wG is only updated much later
		// in this call, so this line reads the value left by an earlier call.
		state.wbq=(state.wbq & (~ state.wG));
		state.wz=(state.wbP ^ state.wz);
		state.waZ=(state.wz ^ state.waZ);
		state.wbq=(state.waZ ^ state.wbq);
		state.waL=(state.wbq ^ state.waL);
		// wa keeps only the lanes where wbz is clear. It then passes through wcn and wbf into wQ,
		// which gates most of the next block.
		state.wa=(state.wa & (~ state.wbz));
		state.wcn=(state.wa ^ state.wcn);
		state.wbf=(state.wcn ^ state.wbf);
		state.wbf=(state.wax & (~ state.wbf));
		state.wbf=(state.wq ^ state.wbf);
		state.wQ=(state.wbf ^ state.wQ);
		// wbf was used up by the wQ update just above, so it can be reused here. From here to wv,
		// most words are first ANDed with wQ or its complement and then with wA.
		state.wbf=(state.wbW ^ state.wQ);
		state.waC=(state.wQ & (~ state.waC));
		state.wbL=(state.wQ & state.wbL);
		state.wbL=(state.wbV ^ state.wbL);
		state.wbL=(state.wA & (~ state.wbL));
		state.wbV=(state.wQ & (~ state.wI));
		state.wbV=(state.wn ^ state.wbV);
		state.wbV=(state.wA & state.wbV);
		state.wn=(state.wQ & state.wY);
		state.wn=(state.wah ^ state.wn);
		state.wbO=(state.wQ & state.wbO);
		state.wbO=(state.wA & state.wbO);
		state.wbO=(state.waC ^ state.wbO);
		// The OR forces to 1 every lane where wbu is set. wbu is accumulated only later in this
		// call, so this line and the similar ORs below see its earlier value.
		state.wbO=(state.wbu | state.wbO);
		state.waA=(state.wQ & state.waA);
		state.waA=(state.wbI ^ state.waA);
		state.wB=(state.wQ & state.wB);
		state.wB=(state.wA & (~ state.wB));
		state.wcj=(state.wQ & (~ state.wcj));
		state.wcj=(state.wbW ^ state.wcj);
		state.wcj=(state.wA & (~ state.wcj));
		state.wcj=(state.waA ^ state.wcj);
		state.wcj=(state.wbu | state.wcj);
		state.waa=(state.wQ & (~ state.waa));
		state.waa=(state.wbH ^ state.waa);
		state.wbL=(state.waa ^ state.wbL);
		state.wcj=(state.wbL ^ state.wcj);
		// wh is updated by XOR. The lines after it derive wh/wL combinations (wh & ~wL, wL | wh,
		// wh & wL, wL & ~wh) that the waj and wD blocks read much later.
		state.wh=(state.wcj ^ state.wh);
		state.waD=(state.wh & (~ state.waD));
		state.wcj=(state.wh & (~ state.wL));
		state.wbL=(state.wL | state.wh);
		// Equals wh & ~wL, the value already in wcj, because (wL | wh) with the wL lanes cleared
		// leaves only wh. With wL=0 and wh=1 the result is 1; with wL=1 it is 0.
		state.waa=(state.wbL & (~ state.wL));
		state.wbH=(state.wh & state.wL);
		state.waA=(state.wL & (~ state.wh));
		state.waB=(state.wQ & state.waB);
		state.waB=(state.wbc ^ state.waB);
		state.wbV=(state.waB ^ state.wbV);
		state.wbV=(state.wbu | state.wbV);
		state.wbg=(state.wQ & (~ state.wbg));
		state.wbg=(state.wbm ^ state.wbg);
		state.wbg=(state.wA & state.wbg);
		state.wbg=(state.wn ^ state.wbg);
		state.wbV=(state.wbg ^ state.wbV);
		// wV is accumulated here and then gates waH at once. The wad block further down uses it as
		// a mask many times.
		state.wV=(state.wbV ^ state.wV);
		state.waH=(state.wV & (~ state.waH));
		state.wck=(state.wQ & state.wck);
		state.wck=(state.wJ ^ state.wck);
		state.wck=(state.wA & state.wck);
		state.wck=(state.wbf ^ state.wck);
		state.wbM=(state.wQ & (~ state.wbM));
		state.wbM=(state.wbo ^ state.wbM);
		state.wav=(state.wQ & (~ state.wav));
		state.wav=(state.war ^ state.wav);
		state.wav=(state.wA & (~ state.wav));
		state.wav=(state.wbM ^ state.wav);
		state.wav=(state.wav & (~ state.wbu));
		state.wav=(state.wck ^ state.wav);
		// wcf is accumulated before wav is reused as scratch on the next line; swapping the two
		// would fold a different value into wcf.
		state.wcf=(state.wav ^ state.wcf);
		state.wav=(state.wcf | state.wbE);
		// wd is cleared in the wQ lanes but keeps its old value elsewhere, so it depends on its
		// value from before the call.
		state.wd=(state.wd & (~ state.wQ));
		state.wd=(state.wbI ^ state.wd);
		state.wB=(state.wd ^ state.wB);
		state.wbO=(state.wB ^ state.wbO);
		state.wv=(state.wbO ^ state.wv);
		// wt is gated by wa, set above from wbz, and by wbn. Through wby it then updates wM, the
		// main mask of the long block that follows.
		state.wt=(state.wt & (~ state.wa));
		state.wt=(state.wbn & (~ state.wt));
		state.wt=(state.wbB ^ state.wt);
		state.wby=(state.wt ^ state.wby);
		state.wM=(state.wby ^ state.wM);
		state.wby=(state.wM & (~ state.wao));
		state.wby=(state.wR ^ state.wby);
		state.wt=(state.wby & (~ state.wac));
		state.wby=(state.wac | state.wby);
		state.wbB=(state.wcb ^ state.wM);
		state.wbO=(state.wbB & (~ state.wac));
		state.wbh=(state.wbB ^ state.wbh);
		state.wB=(state.wbv ^ state.wM);
		state.wB=(state.wB & (~ state.wac));
		state.wd=(state.wM & state.wci);
		state.wd=(state.wR ^ state.wd);
		// Where wM is 1 the OR gives 1, so waK becomes ~wr; where wM is 0, waK becomes waK ^ wr.
		state.waK=(state.waK | state.wM);
		state.waK=(state.wr ^ state.waK);
		state.wbN=(state.wM | state.wbN);
		state.wbN=(state.wba ^ state.wbN);
		state.wbN=(state.wbC | state.wbN);
		state.wba=(state.waf ^ state.wM);
		state.waW=(state.wba ^ state.waW);
		state.wba=(state.wM & (~ state.wci));
		state.wba=(state.wcb ^ state.wba);
		state.waM=(state.waM | state.wM);
		state.waM=(state.waS ^ state.waM);
		state.wr=(state.waq | state.wM);
		state.wr=(state.wbC | state.wr);
		state.wbI=(state.wM & state.wR);
		state.wck=(state.wbI & (~ state.wac));
		state.wbM=(state.wM & state.wE);
		// Leaves wbM equal to wE & ~wM. For example wM=1 and wE=1 gives 1^1=0, and wM=0 and wE=1
		// gives 0^1=1.
		state.wbM=(state.wE ^ state.wbM);
		state.wbO=(state.wbM ^ state.wbO);
		state.wbM=(state.wM & (~ state.waN));
		state.wbM=(state.wR ^ state.wbM);
		state.wt=(state.wbM ^ state.wt);
		state.wt=(state.way | state.wt);
		state.wbQ=(state.wM & state.wbQ);
		state.wbQ=(state.wbw ^ state.wbQ);
		state.wbM=(state.wbD & (~ state.wM));
		state.wbM=(state.waO ^ state.wbM);
		state.wbM=(state.wbM & (~ state.wbC));
		state.wbM=(state.wbj ^ state.wbM);
		state.wbM=(state.wae & (~ state.wbM));
		state.wbM=(state.waW ^ state.wbM);
		state.wbi=(state.wbM ^ state.wbi);
		// wbM was used up by the wbi update just above, so it is rebuilt here; placing this line
		// any earlier would change wbi.
		state.wbM=(state.wM & state.wE);
		state.wbM=(state.wbM & (~ state.wac));
		state.waW=(state.wM & (~ state.wE));
		state.waW=(state.wR ^ state.waW);
		state.waW=(state.waW & (~ state.wac));
		state.waW=(state.wba ^ state.waW);
		state.waW=(state.waW & (~ state.way));
		state.waW=(state.wd ^ state.waW);
		// ORing with wU sets to 1 every lane where wU is set, whatever the gated chain produced.
		state.waW=(state.wU | state.waW);
		state.wd=(state.wM & state.wbw);
		state.wr=(state.wd ^ state.wr);
		state.wr=(state.wae & state.wr);
		state.wd=(state.wM & (~ state.wci));
		state.wd=(state.wbJ ^ state.wd);
		state.wba=(state.wac | state.wd);
		state.wbM=(state.wd ^ state.wbM);
		state.wbU=(state.wbU | state.wM);
		state.wbU=(state.waJ ^ state.wbU);
		state.wbU=(state.wbU & (~ state.wbC));
		state.wbU=(state.waK ^ state.wbU);
		state.waK=(state.wM & state.wci);
		state.waK=(state.wbJ ^ state.waK);
		state.wB=(state.waK ^ state.wB);
		state.wB=(state.way | state.wB);
		state.wB=(state.wbO ^ state.wB);
		state.wB=(state.wB | state.wU);
		state.wbO=(state.wM & state.wcb);
		state.wbO=(state.wbJ ^ state.wbO);
		state.wan=(state.wM & state.wan);
		state.wan=(state.was ^ state.wan);
		state.wbN=(state.wan ^ state.wbN);
		state.wan=(state.wM & (~ state.wbJ));
		state.wan=(state.wcb ^ state.wan);
		state.wbS=(state.wan ^ state.wbS);
		state.wck=(state.wan ^ state.wck);
		state.wck=(state.wck & (~ state.way));
		state.waf=(state.waf | state.wM);
		state.waf=(state.was ^ state.waf);
		state.waf=(state.wbC | state.waf);
		state.waf=(state.waM ^ state.waf);
		state.waf=(state.wae & state.waf);
		state.waf=(state.wbN ^ state.waf);
		state.wZ=(state.waf ^ state.wZ);
		state.waf=(state.wM & state.wE);
		state.waf=(state.waN ^ state.waf);
		// waN is overwritten only after the line above has read it into waf, so these two lines
		// cannot be swapped.
		state.waN=(state.wac & (~ state.waf));
		state.waN=(state.wan ^ state.waN);
		state.waN=(state.waN & (~ state.way));
		state.waN=(state.wbM ^ state.waN);
		state.waN=(state.wU | state.waN);
		state.waf=(state.wac | state.waf);
		state.waf=(state.wbI ^ state.waf);
		state.waf=(state.way | state.waf);
		state.waf=(state.wbS ^ state.waf);
		state.waf=(state.waf & (~ state.wU));
		state.wbS=(state.wM & (~ state.wao));
		state.wbS=(state.wac | state.wbS);
		state.wbS=(state.wbO ^ state.wbS);
		state.wt=(state.wbS ^ state.wt);
		state.waW=(state.wt ^ state.waW);
		// wj is accumulated. The next few lines derive wj/wbE scratch words, and wt takes the
		// result under the waL mask.
		state.wj=(state.waW ^ state.wj);
		state.waW=(state.wj ^ state.wbE);
		state.wt=(state.waW & (~ state.wal));
		state.wbS=(state.wbE & (~ state.wj));
		state.wbO=(state.wbS & state.wal);
		state.wbI=(state.wbE & (~ state.wj));
		state.wbM=(state.wbE & state.wj);
		// Leaves wbM equal to wj & ~wbE, by the same x ^ (y & x) rule: wj=1 and wbE=0 gives 1,
		// while wj=1 and wbE=1 gives 0.
		state.wbM=(state.wj ^ state.wbM);
		state.wt=(state.wbM ^ state.wt);
		state.wt=(state.waL & (~ state.wt));
		state.wbD=(state.wM & (~ state.wbD));
		state.wbD=(state.wbw ^ state.wbD);
		state.wbD=(state.wbC | state.wbD);
		state.wbD=(state.wbQ ^ state.wbD);
		state.wbD=(state.wae & (~ state.wbD));
		state.wbD=(state.wbU ^ state.wbD);
		// wad is accumulated and gates the block that follows. That block rereads the scratch
		// words built from wF, wal and wN at the top of the method, none of which is written in
		// between, so reusing any of them as scratch earlier would change these results.
		state.wad=(state.wbD ^ state.wad);
		state.wbK=(state.wbK & state.wad);
		state.wbK=(state.wbX ^ state.wbK);
		state.wbK=(state.wV & (~ state.wbK));
		state.wcx=(state.wad | state.wcx);
		state.wcx=(state.wbX ^ state.wcx);
		state.waH=(state.wcx ^ state.waH);
		state.wag=(state.wag & (~ state.wad));
		state.wag=(state.wbR ^ state.wag);
		state.wag=(state.wV & state.wag);
		state.wcx=(state.wcy & state.wad);
		state.wcx=(state.wce ^ state.wcx);
		state.wbK=(state.wcx ^ state.wbK);
		state.wbK=(state.waL & (~ state.wbK));
		state.wbK=(state.waH ^ state.wbK);
		// waI is accumulated here. The wy block below uses it as its outer AND mask.
		state.waI=(state.wbK ^ state.waI);
		state.wbK=(state.wad & state.wbR);
		state.wbK=(state.wal ^ state.wbK);
		state.wcF=(state.wad & (~ state.wcF));
		state.wcF=(state.wi ^ state.wcF);
		state.wcF=(state.wV & (~ state.wcF));
		state.wcC=(state.wcC & state.wad);
		state.wcC=(state.wcA ^ state.wcC);
		state.wcC=(state.wV & (~ state.wcC));
		state.wcC=(state.wbK ^ state.wcC);
		state.wbK=(state.wcB & state.wad);
		state.wbK=(state.wcD ^ state.wbK);
		state.wbK=(state.wV & state.wbK);
		state.wcD=(state.wad | state.wal);
		state.wcD=(state.waR ^ state.wcD);
		state.wcA=(state.wad & (~ state.waR));
		state.wcA=(state.wbZ ^ state.wcA);
		state.wcA=(state.wV & state.wcA);
		state.wcA=(state.wcD ^ state.wcA);
		state.wcE=(state.wcE & (~ state.wad));
		state.wcE=(state.wbR ^ state.wcE);
		state.wcy=(state.wad & (~ state.wcy));
		state.wcy=(state.wal ^ state.wcy);
		state.wcF=(state.wcy ^ state.wcF);
		state.wcF=(state.waL & (~ state.wcF));
		state.wcF=(state.wcA ^ state.wcF);
		// wcF ends with a plain XOR of wae, taken before wae is rebuilt further down.
		state.wcF=(state.wcF ^ state.wae);
		state.wcw=(state.wad & (~ state.wcw));
		state.wcw=(state.waR ^ state.wcw);
		state.wag=(state.wcw ^ state.wag);
		state.ws=(state.ws & state.wad);
		state.ws=(state.wW ^ state.ws);
		state.wbK=(state.ws ^ state.wbK);
		state.wbK=(state.waL & (~ state.wbK));
		state.wbK=(state.wcC ^ state.wbK);
		state.wk=(state.wbK ^ state.wk);
		state.wcB=(state.wcB & state.wad);
		state.wcB=(state.wcz ^ state.wcB);
		state.wcB=(state.wV & (~ state.wcB));
		state.wcB=(state.wcE ^ state.wcB);
		state.wcB=(state.waL & state.wcB);
		state.wcB=(state.wag ^ state.wcB);
		// wbu changes here, after its earlier uses as an OR mask. The later masks on waw, wbS,
		// wam, waq and wcs see the new value.
		state.wbu=(state.wcB ^ state.wbu);
		state.waS=(state.wM & (~ state.waS));
		state.waS=(state.waq ^ state.waS);
		state.waS=(state.waS & (~ state.wbC));
		state.waq=(state.wM & (~ state.wE));
		state.waq=(state.wbJ ^ state.waq);
		state.waq=(state.waq & state.wac);
		state.waq=(state.wbB ^ state.waq);
		state.wbB=(state.wM & (~ state.wci));
		state.wbB=(state.wbv ^ state.wbB);
		state.wba=(state.wbB ^ state.wba);
		state.wck=(state.wba ^ state.wck);
		state.waf=(state.wck ^ state.waf);
		// wbz is accumulated now, after wa and wcm have already read its earlier value near the
		// top; the wbn block below reads the new value.
		state.wbz=(state.waf ^ state.wbz);
		state.wbv=(state.wM & state.wbv);
		state.wbv=(state.wE ^ state.wbv);
		state.wbv=(state.wac | state.wbv);
		state.wbv=(state.wd ^ state.wbv);
		state.wbv=(state.wbv & (~ state.way));
		state.wbv=(state.waq ^ state.wbv);
		state.waN=(state.wbv ^ state.waN);
		// wbr is accumulated and at once feeds waN (ORed with wH) and wbv (wbY with the wbr lanes
		// cleared).
		state.wbr=(state.waN ^ state.wbr);
		state.waN=(state.wbr | state.wH);
		state.wbv=(state.wbY & (~ state.wbr));
		state.wao=(state.wM & (~ state.wao));
		state.wao=(state.wbx ^ state.wao);
		state.wby=(state.wao ^ state.wby);
		state.wby=(state.way | state.wby);
		state.wby=(state.wbh ^ state.wby);
		state.wB=(state.wby ^ state.wB);
		// waj is accumulated and becomes the mask for the scratch words that follow. These combine
		// it with wh, wL, wF and wp and are read by the wD and wx blocks.
		state.waj=(state.wB ^ state.waj);
		state.wB=(state.waj & (~ state.wh));
		state.wby=(state.waj & state.wh);
		state.wby=(state.wL ^ state.wby);
		state.wbh=(state.waj & state.wbH);
		state.wao=(state.waj & state.wh);
		state.wao=(state.wbL ^ state.wao);
		state.wbx=(state.wF & (~ state.waj));
		state.waq=(state.waj & (~ state.wp));
		state.wd=(state.waj & state.waA);
		state.wd=(state.wbH ^ state.wd);
		state.waf=(state.waj & (~ state.wh));
		state.waf=(state.wbH ^ state.waf);
		state.wck=(state.waj & (~ state.wL));
		state.wck=(state.wbL ^ state.wck);
		state.wba=(state.waa ^ state.waj);
		state.wbB=(state.waj | state.wF);
		// Leaves wbJ equal to waj & ~wF: OR-ing in wF and then clearing the wF lanes removes
		// exactly what was added. For example waj=1, wF=1 gives 0, and waj=1, wF=0 gives 1.
		state.wbJ=(state.wbB & (~ state.wF));
		state.wcB=(state.wp | state.wbB);
		state.wag=(state.wbB & (~ state.wp));
		state.wcE=(state.waj & state.wF);
		// Equals wF & ~waj, the same value wbx received a few lines above, because clearing the
		// lanes of waj & wF from wF removes only the waj lanes.
		state.wcz=(state.wF & (~ state.wcE));
		state.wbK=(state.wcz & (~ state.wp));
		state.wcC=(state.wp | state.wcz);
		state.ws=(state.wbL ^ state.waj);
		state.wW=(state.waj & state.wh);
		state.wcw=(state.waj ^ state.wF);
		state.waR=(state.waj & (~ state.wbH));
		state.waR=(state.wh ^ state.waR);
		state.waa=(state.waj & (~ state.waa));
		state.waa=(state.wL ^ state.waa);
		state.wcA=(state.waj & state.waA);
		state.wcA=(state.wh ^ state.wcA);
		state.wcy=(state.waj & (~ state.wF));
		state.wcy=(state.wcy & (~ state.wp));
		state.wbR=(state.waj & state.wcj);
		state.wbR=(state.wbH ^ state.wbR);
		state.wcD=(state.waj & state.wh);
		state.wcD=(state.wbH ^ state.wcD);
		state.wbH=(state.wM & (~ state.wE));
		state.wbH=(state.wbj ^ state.wbH);
		state.waS=(state.wbH ^ state.waS);
		state.wr=(state.waS ^ state.wr);
		// wD is accumulated. In the block that follows, words are cleared in the wD lanes and then
		// in the wab lanes, and wT gates the results before they reach wc, wcd and we.
		state.wD=(state.wr ^ state.wD);
		state.wr=(state.wD & (~ state.wh));
		state.wr=(state.wby ^ state.wr);
		state.wcA=(state.wcA & (~ state.wD));
		state.wcA=(state.ws ^ state.wcA);
		state.ws=(state.wbh & (~ state.wD));
		state.ws=(state.wL ^ state.ws);
		state.ws=(state.ws & (~ state.wab));
		state.wbR=(state.wbR & (~ state.wD));
		state.wbR=(state.wW ^ state.wbR);
		state.wbL=(state.wbL | state.wD);
		state.wbL=(state.wao ^ state.wbL);
		state.wbL=(state.wbL & (~ state.wab));
		state.wao=(state.wcD & (~ state.wD));
		state.wao=(state.waA ^ state.wao);
		state.wao=(state.wao & (~ state.wab));
		state.waA=(state.wcj & (~ state.wD));
		state.waA=(state.wcD ^ state.waA);
		state.waA=(state.waA & (~ state.wab));
		// waA is rebuilt through a different chain on each of its three uses in this block; each
		// result is used up by the XOR into wc or ww before the next rebuild.
		state.waA=(state.wbR ^ state.waA);
		state.waA=(state.wT & (~ state.waA));
		state.wbR=(state.wD & (~ state.wh));
		state.wbR=(state.wcj ^ state.wbR);
		state.wcj=(state.wd & (~ state.wD));
		state.wcj=(state.waa ^ state.wcj);
		state.wao=(state.wcj ^ state.wao);
		state.wao=(state.wT & (~ state.wao));
		state.wcj=(state.wv & (~ state.wD));
		state.waa=(state.wD | state.wba);
		state.waa=(state.waa & (~ state.wab));
		state.wck=(state.wck | state.wD);
		state.wck=(state.waf ^ state.wck);
		state.wck=(state.wab | state.wck);
		state.wck=(state.wr ^ state.wck);
		state.waA=(state.wck ^ state.waA);
		// wc is accumulated from the chain ending in waA; waA is free for the next rebuild only
		// after this line.
		state.wc=(state.waA ^ state.wc);
		state.waA=(state.wD & state.wB);
		state.waA=(state.waA & (~ state.wab));
		state.waA=(state.wbR ^ state.waA);
		state.waA=(state.wT & (~ state.waA));
		state.wbR=(state.waR & (~ state.wD));
		state.wbR=(state.wby ^ state.wbR);
		state.waa=(state.wbR ^ state.waa);
		state.wao=(state.waa ^ state.wao);
		state.wcd=(state.wao ^ state.wcd);
		state.wbh=(state.wD & (~ state.wbh));
		state.wbh=(state.waR ^ state.wbh);
		state.ws=(state.wbh ^ state.ws);
		state.wba=(state.wD & (~ state.wba));
		state.wba=(state.wby ^ state.wba);
		state.wbL=(state.wba ^ state.wbL);
		state.wbL=(state.wT & (~ state.wbL));
		state.wbL=(state.ws ^ state.wbL);
		// we is accumulated; the wY block below combines it with wY to form several masks.
		state.we=(state.wbL ^ state.we);
		state.wB=(state.wD & state.wB);
		state.wB=(state.wd ^ state.wB);
		state.wB=(state.wab | state.wB);
		state.wB=(state.wcA ^ state.wB);
		state.waA=(state.wB ^ state.waA);
		// ww is accumulated, and the lines after it derive wcF/ww combinations that the wo block
		// reads later.
		state.ww=(state.waA ^ state.ww);
		state.waA=(state.wcF | state.ww);
		state.wB=(state.wcF ^ state.ww);
		state.wcA=(state.wcF & (~ state.ww));
		// Equals wcF | ww, the value just stored in waA, because the OR restores the ww lanes that
		// the line above cleared. For example wcF=0, ww=1 gives 1.
		state.wd=(state.wcA | state.ww);
		state.wbL=(state.ww & (~ state.wcF));
		// Equals ww & wcF, the value wba gets on the next line: removing the lanes of ww & ~wcF
		// from ww leaves only the lanes where wcF is also set.
		state.ws=(state.ww & (~ state.wbL));
		state.wba=(state.ww & state.wcF);
		state.wat=(state.wa ^ state.wat);
		state.wbk=(state.wat ^ state.wbk);
		state.wbk=(state.wbn & (~ state.wbk));
		state.wbk=(state.waQ ^ state.wbk);
		state.waY=(state.wbk ^ state.waY);
		// wS is accumulated from the wat, wbk and waY chain; the scratch words below are built
		// from wS, wbC and wbs.
		state.wS=(state.waY ^ state.wS);
		state.waY=(state.wS & (~ state.wbC));
		state.wbk=(state.waY & (~ state.wbs));
		// Stores in waY the same value just written to wbk; from here on the two words are changed
		// separately.
		state.waY=(state.waY & (~ state.wbs));
		state.waQ=(state.wbC | state.wS);
		state.wat=(state.wbs | state.waQ);
		// Leaves wat equal to wbs & ~waQ, since OR-ing in waQ and then XOR-ing it out removes
		// exactly the waQ lanes: wbs=1, waQ=1 gives 1^1=0.
		state.wat=(state.waQ ^ state.wat);
		state.waE=(state.wat ^ state.waE);
		state.waE=(state.wK | state.waE);
		state.wat=(state.waQ & (~ state.wbC));
		state.wat=(state.wbs | state.wat);
		state.waY=(state.waQ ^ state.waY);
		state.waY=(state.wae & (~ state.waY));
		state.waY=(state.wbC ^ state.waY);
		state.wcg=(state.waY ^ state.wcg);
		state.wcg=(state.wbe | state.wcg);
		state.waY=(state.wbC & (~ state.wS));
		state.waV=(state.waY ^ state.waV);
		state.waV=(state.wae & state.waV);
		state.waE=(state.waV ^ state.waE);
		state.waE=(state.waE & (~ state.wbe));
		state.waV=(state.waY & (~ state.wbs));
		state.waV=(state.waV & (~ state.wae));
		state.waV=(state.wK | state.waV);
		state.waY=(state.waY & (~ state.wbs));
		state.waY=(state.waQ ^ state.waY);
		state.waX=(state.waY ^ state.waX);
		state.waX=(state.wK | state.waX);
		state.waY=(state.wS ^ state.wbC);
		state.wa=(state.wbs | state.waY);
		state.wa=(state.waQ ^ state.wa);
		state.wby=(state.wae & (~ state.wa));
		state.wbk=(state.waY ^ state.wbk);
		state.wbk=(state.wae | state.wbk);
		state.wbh=(state.wS & state.wbC);
		state.wau=(state.wbh ^ state.wau);
		state.wau=(state.wK | state.wau);
		state.waR=(state.wbh & (~ state.wbs));
		state.waR=(state.waQ ^ state.waR);
		state.waR=(state.wK | state.waR);
		state.wao=(state.wbs | state.wbh);
		// Leaves wao equal to wbs & ~wbh, by the same OR-then-XOR rule used for wat above.
		state.wao=(state.wbh ^ state.wao);
		state.wch=(state.wao ^ state.wch);
		state.wch=(state.wK | state.wch);
		state.wao=(state.wbh & state.wae);
		state.waa=(state.wbs | state.wbh);
		state.waa=(state.waY ^ state.waa);
		state.wao=(state.waa ^ state.wao);
		state.waV=(state.wao ^ state.waV);
		state.wao=(state.wbC & (~ state.wbh));
		state.waa=(state.wbs | state.wao);
		state.waa=(state.wae & (~ state.waa));
		state.wbR=(state.wbs | state.wao);
		state.wbR=(state.waQ ^ state.wbR);
		state.waa=(state.wbR ^ state.waa);
		state.waR=(state.waa ^ state.waR);
		state.waR=(state.waR & (~ state.wbe));
		state.wat=(state.wao ^ state.wat);
		state.wca=(state.wat ^ state.wca);
		state.wau=(state.wca ^ state.wau);
		state.wcg=(state.wau ^ state.wcg);
		// wx is accumulated and gates the next block, where wp, wh and wN also act as masks; wbJ
		// is rebuilt from it straight away.
		state.wx=(state.wcg ^ state.wx);
		state.wcg=(state.wbJ ^ state.wx);
		state.wau=(state.wp | state.wcg);
		state.wca=(state.wcg & state.wp);
		// Leaves wca equal to wcg & ~wp before it is masked by wh; for example wcg=1, wp=1 gives
		// 1^1=0.
		state.wca=(state.wcg ^ state.wca);
		state.wca=(state.wh & (~ state.wca));
		state.wcg=(state.wx & (~ state.wcE));
		state.wcg=(state.wbB ^ state.wcg);
		state.waq=(state.wcg ^ state.waq);
		state.waq=(state.wh & (~ state.waq));
		state.wao=(state.wx & state.wcw);
		state.wao=(state.wbB ^ state.wao);
		state.wao=(state.wp | state.wao);
		state.waa=(state.wx & (~ state.wbB));
		state.waa=(state.wbx ^ state.waa);
		state.wau=(state.waa ^ state.wau);
		state.wau=(state.wh & (~ state.wau));
		state.waa=(state.wx & state.waj);
		state.wao=(state.waa ^ state.wao);
		state.wau=(state.wao ^ state.wau);
		state.wau=(state.wN & state.wau);
		state.wao=(state.wx & (~ state.wcE));
		state.wao=(state.wbx ^ state.wao);
		state.wcy=(state.wao ^ state.wcy);
		state.waq=(state.wcy ^ state.waq);
		state.waq=(state.wN & state.waq);
		state.wcy=(state.wx & state.waj);
		state.wcy=(state.wF ^ state.wcy);
		state.wbK=(state.wcy ^ state.wbK);
		state.wbK=(state.wh & state.wbK);
		state.wcy=(state.wx & (~ state.wbB));
		state.wcy=(state.wbJ ^ state.wcy);
		state.wbK=(state.wcy ^ state.wbK);
		state.wbK=(state.wN & (~ state.wbK));
		state.wcw=(state.wx & (~ state.wcw));
		state.wcw=(state.wcE ^ state.wcw);
		state.wag=(state.wcw ^ state.wag);
		state.wcw=(state.wx & state.wbB);
		state.wcw=(state.wcz ^ state.wcw);
		state.wcC=(state.wcw ^ state.wcC);
		state.wcC=(state.wh & state.wcC);
		// waF still holds wp | wF from the top of the method, since nothing in between writes it,
		// and waD still holds the wh-masked value set earlier.
		state.waF=(state.wcw ^ state.waF);
		state.waD=(state.waF ^ state.waD);
		state.wbK=(state.waD ^ state.wbK);
		// wbK ends with a plain XOR of wbs, taken before wbs is itself updated further down.
		state.wbK=(state.wbK ^ state.wbs);
		state.waD=(state.wx & state.waj);
		state.waD=(state.waj ^ state.waD);
		state.waD=(state.waD & state.wp);
		state.waD=(state.wh & (~ state.waD));
		state.waD=(state.wag ^ state.waD);
		state.wag=(state.wx & (~ state.wbB));
		state.wag=(state.wbB ^ state.wag);
		state.wcB=(state.wag ^ state.wcB);
		state.wcB=(state.wh & state.wcB);
		state.wcB=(state.wN & (~ state.wcB));
		state.wcB=(state.waD ^ state.wcB);
		// wG is accumulated. The next three lines give wcB, waD and wag the same value, wG & ~wcd,
		// and each is changed differently later.
		state.wG=(state.wcB ^ state.wG);
		state.wcB=(state.wG & (~ state.wcd));
		state.waD=(state.wG & (~ state.wcd));
		state.wag=(state.wG & (~ state.wcd));
		state.wbB=(state.wcd | state.wG);
		state.wbB=(state.wG ^ state.wbB);
		state.waF=(state.wcd | state.wG);
		state.wcw=(state.wx & (~ state.waj));
		state.wcw=(state.wbJ ^ state.wcw);
		state.wbJ=(state.wcw ^ state.wp);
		state.wcC=(state.wbJ ^ state.wcC);
		state.waq=(state.wcC ^ state.waq);
		// wY is accumulated; the following lines derive we/wY masks that the wA block at the end
		// reads.
		state.wY=(state.waq ^ state.wY);
		state.waq=(state.we | state.wY);
		state.wcC=(state.wY & state.we);
		state.wbJ=(state.wY ^ state.we);
		state.wcz=(state.we & (~ state.wY));
		// Equals we & wY, the value already in wcC, because clearing the lanes of we & ~wY from we
		// leaves only the lanes where wY is also set.
		state.wcE=(state.we & (~ state.wcz));
		state.wcy=(state.wY & (~ state.we));
		// Equals we | wY, the value already in waq, because the only lanes that OR-ing in wY & ~we
		// can add are the wY lanes outside we.
		state.wao=(state.we | state.wcy);
		state.wcw=(state.wp | state.wcw);
		state.wcw=(state.wcg ^ state.wcw);
		state.wca=(state.wcw ^ state.wca);
		state.wau=(state.wca ^ state.wau);
		// wac is accumulated only here, so all its earlier uses as a mask in the wM block read the
		// value from before the call.
		state.wac=(state.wau ^ state.wac);
		state.wat=(state.wae | state.wat);
		state.wat=(state.wa ^ state.wat);
		state.wat=(state.wat & (~ state.wK));
		state.wbh=(state.wae | state.wbh);
		state.wch=(state.wbh ^ state.wch);
		state.wch=(state.wbe | state.wch);
		state.wch=(state.waV ^ state.wch);
		// wbn is accumulated and becomes the main mask for the long block that follows, together
		// with wbE, wl, wcf, wP and wbz.
		state.wbn=(state.wch ^ state.wbn);
		state.wch=(state.wbn & (~ state.wbE));
		state.waV=(state.wch & (~ state.wl));
		state.waV=(state.wbn ^ state.waV);
		state.wbh=(state.wcf | state.waV);
		state.wbh=(state.wbn ^ state.wbh);
		state.wbh=(state.wP | state.wbh);
		state.wae=(state.wch & (~ state.wcf));
		state.wa=(state.wch & (~ state.wcf));
		state.wcc=(state.wbn & (~ state.wcc));
		state.wcc=(state.wb ^ state.wcc);
		// wb is overwritten only after the line above has folded its old value into wcc.
		state.wb=(state.wbz & state.wcc);
		state.wau=(state.wbn | state.wap);
		state.wau=(state.wau & (~ state.wbz));
		state.wau=(state.wcc ^ state.wau);
		state.wcc=(state.wbE & (~ state.wbn));
		state.wca=(state.wcc & (~ state.wl));
		state.wcw=(state.wca & (~ state.wcf));
		state.wca=(state.wcf | state.wca);
		state.wbA=(state.wbn | state.wbA);
		state.wbA=(state.wam ^ state.wbA);
		state.wb=(state.wbA ^ state.wb);
		state.wbA=(state.wbE | state.wbn);
		state.wcg=(state.wl | state.wbA);
		state.wbx=(state.wcf | state.wbA);
		state.wbx=(state.wbA ^ state.wbx);
		state.waa=(state.wbA & (~ state.wl));
		state.waa=(state.wbE ^ state.waa);
		state.wa=(state.waa ^ state.wa);
		state.wa=(state.wP | state.wa);
		// waa, wbR here and wr a few lines down all start from the same wbA & ~wl and are then
		// changed separately.
		state.waa=(state.wbA & (~ state.wl));
		state.wbR=(state.wbA & (~ state.wl));
		state.waQ=(state.wbA & (~ state.wbn));
		state.wck=(state.wl | state.waQ);
		state.wck=(state.wch ^ state.wck);
		state.wr=(state.wbA & (~ state.wl));
		state.wr=(state.wcf | state.wr);
		state.wcm=(state.wbn & state.wcm);
		state.wcm=(state.wbz & (~ state.wcm));
		state.waf=(state.wbE & state.wbn);
		state.wcD=(state.waf & (~ state.wl));
		state.wcD=(state.wbn ^ state.wcD);
		state.wW=(state.wcf | state.wcD);
		state.wcD=(state.wcD & state.wcf);
		state.wcD=(state.wbn ^ state.wcD);
		state.wcD=(state.wP | state.wcD);
		state.waS=(state.wbn & (~ state.waf));
		state.wbH=(state.wl | state.waS);
		state.wbH=(state.wbA ^ state.wbH);
		state.wca=(state.wbH ^ state.wca);
		state.wbh=(state.wca ^ state.wbh);
		state.wbR=(state.waS ^ state.wbR);
		state.wav=(state.wbR ^ state.wav);
		state.wav=(state.wav & (~ state.wP));
		state.wav=(state.wbx ^ state.wav);
		state.wav=(state.wbi & (~ state.wav));
		state.wcw=(state.waf ^ state.wcw);
		state.wbx=(state.waf & (~ state.wl));
		state.wbx=(state.wcc ^ state.wbx);
		state.wcc=(state.wl | state.wbn);
		state.wcc=(state.wbA ^ state.wcc);
		state.wcc=(state.wcf & (~ state.wcc));
		state.wcc=(state.wbn ^ state.wcc);
		state.wcc=(state.wcc & (~ state.wP));
		state.wg=(state.wg & (~ state.wbn));
		state.waw=(state.wbn & state.waw);
		state.waw=(state.waU ^ state.waw);
		state.waw=(state.wbz & state.waw);
		state.waw=(state.wcu ^ state.waw);
		state.waw=(state.wcf | state.waw);
		state.waw=(state.wb ^ state.waw);
		// wQ takes a second XOR update in this call. The lines after it, and the whole final
		// block, read this newer wQ, while the early block read the first update.
		state.wQ=(state.waw ^ state.wQ);
		state.waw=(state.wQ & (~ state.wcE));
		state.waw=(state.wY ^ state.waw);
		state.waw=(state.wbu | state.waw);
		state.wb=(state.wQ & (~ state.wcy));
		state.wcu=(state.wbE ^ state.wbn);
		state.waU=(state.wcu & (~ state.wl));
		state.waU=(state.waf ^ state.waU);
		state.wW=(state.waU ^ state.wW);
		state.wcD=(state.wW ^ state.wcD);
		state.wcg=(state.wcu ^ state.wcg);
		state.wr=(state.wcg ^ state.wr);
		state.wa=(state.wr ^ state.wa);
		state.wav=(state.wa ^ state.wav);
		// wo is accumulated, and the lines after it combine it with wcF, ww, wB, wbL, wcA, waA and
		// wd.
		state.wo=(state.wav ^ state.wo);
		state.wav=(state.wo & state.wcF);
		state.wav=(state.wcF ^ state.wav);
		state.wa=(state.waA ^ state.wo);
		state.wr=(state.wo & state.wcF);
		state.wr=(state.ww ^ state.wr);
		state.wcg=(state.wo & state.wbL);
		state.wW=(state.wo & (~ state.wcF));
		state.wW=(state.wcF ^ state.wW);
		state.waU=(state.wo & state.ww);
		state.waU=(state.wbL ^ state.waU);
		state.waf=(state.wo & state.wcA);
		state.waf=(state.wd ^ state.waf);
		// wd is overwritten only after waf has read it on the line above; the same holds further
		// down, where wba is read into wbH before it is rebuilt.
		state.wd=(state.wo & state.wd);
		state.wd=(state.wba ^ state.wd);
		state.wbA=(state.wo & (~ state.wB));
		state.wbA=(state.wbL ^ state.wbA);
		state.wbR=(state.wo & (~ state.wcF));
		state.wbR=(state.ww ^ state.wbR);
		state.waS=(state.wo & (~ state.wcF));
		state.waS=(state.wcA ^ state.waS);
		state.wca=(state.wo & state.wB);
		state.wca=(state.wB ^ state.wca);
		state.wbH=(state.wo & (~ state.waA));
		state.wbH=(state.wba ^ state.wbH);
		state.wba=(state.wo & state.wcF);
		state.wba=(state.wcA ^ state.wba);
		// wcA can be reused only now, after waf and waS have read the value it held.
		state.wcA=(state.wcu & (~ state.wl));
		state.wcA=(state.wch ^ state.wcA);
		state.wae=(state.wcA ^ state.wae);
		state.wae=(state.wae & (~ state.wP));
		state.wae=(state.wbi & (~ state.wae));
		state.wcA=(state.wcf | state.wcu);
		state.wcA=(state.waV ^ state.wcA);
		state.wcA=(state.wcA & (~ state.wP));
		state.wcA=(state.wcw ^ state.wcA);
		state.wcA=(state.wbi & state.wcA);
		state.wcA=(state.wbh ^ state.wcA);
		state.wbb=(state.wcA ^ state.wbb);
		state.waa=(state.wcu ^ state.waa);
		state.waa=(state.wcf | state.waa);
		state.waa=(state.wck ^ state.waa);
		state.wcc=(state.waa ^ state.wcc);
		state.wae=(state.wcc ^ state.wae);
		// wK is accumulated only here, so its earlier uses as an OR mask in the wS block read the
		// value from before the call.
		state.wK=(state.wae ^ state.wK);
		state.wcq=(state.wcq & (~ state.wbn));
		state.waP=(state.wbn & state.waP);
		state.waP=(state.wbz & state.waP);
		state.wbp=(state.wbn & (~ state.wbp));
		state.wbp=(state.wcv ^ state.wbp);
		state.wbp=(state.wbz & state.wbp);
		state.wbp=(state.wg ^ state.wbp);
		state.wbp=(state.wcf | state.wbp);
		state.wcr=(state.wbn & state.wcr);
		state.wcr=(state.waT ^ state.wcr);
		state.wcr=(state.wbz & state.wcr);
		state.wcr=(state.wcq ^ state.wcr);
		state.wcr=(state.wcf | state.wcr);
		state.wcr=(state.wau ^ state.wcr);
		// wM takes its second XOR update here; its first was in the block near the top that it
		// then gated.
		state.wM=(state.wcr ^ state.wM);
		state.wcr=(state.wcf | state.wbn);
		state.wcr=(state.wbx ^ state.wcr);
		state.wcr=(state.wP | state.wcr);
		state.wcs=(state.wbn & (~ state.wcs));
		state.wcs=(state.wai ^ state.wcs);
		state.wai=(state.wl | state.wbn);
		state.wai=(state.wcf | state.wai);
		state.wai=(state.waQ ^ state.wai);
		state.wcr=(state.wai ^ state.wcr);
		state.wcr=(state.wbi & (~ state.wcr));
		state.wcr=(state.wcD ^ state.wcr);
		// way is accumulated, and the lines after it derive way/wG/wcd scratch words that the wy
		// block reads.
		state.way=(state.wcr ^ state.way);
		state.wcr=(state.wG | state.way);
		state.wcD=(state.wcd | state.wcr);
		state.wcr=(state.wcd | state.wcr);
		state.wcr=(state.way ^ state.wcr);
		state.wai=(state.way ^ state.wG);
		state.waQ=(state.wcd | state.wai);
		state.wbx=(state.wai & (~ state.wcd));
		state.wau=(state.wai ^ state.wcd);
		state.wcq=(state.wG & (~ state.way));
		state.waT=(state.wG & (~ state.wcq));
		state.waT=(state.wcd | state.waT);
		state.waT=(state.wcq ^ state.waT);
		state.wcB=(state.wcq ^ state.wcB);
		state.wbx=(state.wcq ^ state.wbx);
		state.wg=(state.way & state.wG);
		// In one lane with way=1, wG=1 and wcd=0, the AND gives 1 and the XOR keeps 1; with wcd=1
		// the lane becomes 0.
		state.wg=(state.wg ^ state.wcd);
		state.wcv=(state.way & (~ state.wG));
		state.wae=(state.wG | state.wcv);
		state.waQ=(state.wae ^ state.waQ);
		state.wae=(state.wae & (~ state.wcd));
		state.wae=(state.way ^ state.wae);
		state.wcc=(state.wcd | state.wcv);
		state.wcc=(state.wai ^ state.wcc);
		state.wai=(state.wcv & (~ state.wcd));
		state.wag=(state.wcv ^ state.wag);
		state.wcp=(state.wbn & (~ state.wcp));
		state.wcp=(state.wbY ^ state.wcp);
		state.wcp=(state.wbz & (~ state.wcp));
		state.wcp=(state.wcs ^ state.wcp);
		state.wbp=(state.wcp ^ state.wbp);
		// wy is accumulated. The next block clears words in the wy lanes or ORs wy into them, then
		// gates them with waI.
		state.wy=(state.wbp ^ state.wy);
		state.wcr=(state.wcr & (~ state.wy));
		state.wcr=(state.wau ^ state.wcr);
		state.wbp=(state.wbB & state.wy);
		state.wbp=(state.waF ^ state.wbp);
		state.wbp=(state.waI & (~ state.wbp));
		state.wae=(state.wy | state.wae);
		state.waD=(state.wy & (~ state.waD));
		state.waD=(state.waQ ^ state.waD);
		state.wbB=(state.wbB & state.wy);
		state.wbB=(state.wcD ^ state.wbB);
		state.wbp=(state.wbB ^ state.wbp);
		state.wbB=(state.wcq & (~ state.wy));
		state.wbB=(state.wcq ^ state.wbB);
		state.wbB=(state.waI & (~ state.wbB));
		state.wbB=(state.waD ^ state.wbB);
		state.wcc=(state.wy & (~ state.wcc));
		state.wcc=(state.wau ^ state.wcc);
		state.waF=(state.wy & (~ state.waF));
		state.waF=(state.wbx ^ state.waF);
		state.waF=(state.waI & (~ state.waF));
		state.waF=(state.wae ^ state.waF);
		state.wcq=(state.wy & (~ state.wcq));
		state.wcq=(state.way ^ state.wcq);
		state.wcq=(state.waI & (~ state.wcq));
		state.wcq=(state.wcr ^ state.wcq);
		// waT takes a plain XOR of the new wy; waT was built just above from wG and wcd.
		state.waT=(state.waT ^ state.wy);
		state.wcr=(state.wy & (~ state.wg));
		state.wcr=(state.way ^ state.wcr);
		state.wcr=(state.wcr & state.waI);
		state.wcr=(state.waT ^ state.wcr);
		state.wg=(state.wy | state.wg);
		state.wg=(state.wau ^ state.wg);
		state.wg=(state.waI & (~ state.wg));
		state.wau=(state.wG | state.wy);
		state.wag=(state.wag & state.wy);
		state.wag=(state.wcB ^ state.wag);
		state.wag=(state.waI & (~ state.wag));
		state.wag=(state.wcc ^ state.wag);
		state.wcc=(state.wy & (~ state.wG));
		state.wai=(state.wai & state.wy);
		state.wai=(state.wG ^ state.wai);
		state.wg=(state.wai ^ state.wg);
		state.wai=(state.wy & (~ state.wG));
		state.wct=(state.wbn & state.wct);
		state.wct=(state.wbG ^ state.wct);
		state.waP=(state.wct ^ state.waP);
		state.waP=(state.waP & (~ state.wcf));
		state.wam=(state.wbn & (~ state.wam));
		state.wam=(state.wcl ^ state.wam);
		state.wcm=(state.wam ^ state.wcm);
		state.waP=(state.wcm ^ state.waP);
		// The final XOR reads wS as accumulated earlier in the call; wS is reused as scratch a few
		// dozen lines further down.
		state.waP=(state.waP ^ state.wS);
		state.wbs=(state.wS & (~ state.wbs));
		state.wbs=(state.waY ^ state.wbs);
		state.wbk=(state.wbs ^ state.wbk);
		state.wat=(state.wbk ^ state.wat);
		state.waR=(state.wat ^ state.waR);
		// wbl is accumulated. The block that follows combines it with wj, wbE and wal under the
		// waL and wbi masks and ends in the wE and wO updates.
		state.wbl=(state.waR ^ state.wbl);
		state.waR=(state.wj & (~ state.wbl));
		state.wat=(state.wbE & state.waR);
		state.wbk=(state.wbl & state.wj);
		state.waY=(state.wbE & state.wbk);
		state.waY=(state.waR ^ state.waY);
		state.waY=(state.wal | state.waY);
		state.waR=(state.wj | state.wbl);
		state.waR=(state.wbE & (~ state.waR));
		state.waR=(state.waR & state.wal);
		state.waR=(state.waW ^ state.waR);
		state.waW=(state.wbl & (~ state.wj));
		state.wS=(state.wbE & state.waW);
		state.wS=(state.waW ^ state.wS);
		state.wS=(state.wS & state.wal);
		state.wat=(state.waW ^ state.wat);
		state.wcm=(state.wal | state.wat);
		state.wat=(state.wat & state.wal);
		state.waW=(state.wj | state.waW);
		state.wam=(state.wbE & state.waW);
		state.wam=(state.wbk ^ state.wam);
		state.wat=(state.wam ^ state.wat);
		state.waW=(state.waW ^ state.wbE);
		state.waW=(state.wal & state.waW);
		state.waW=(state.wbM ^ state.waW);
		state.waW=(state.waL & (~ state.waW));
		state.wbM=(state.wbl & (~ state.wal));
		state.wbM=(state.wbS ^ state.wbM);
		state.wbM=(state.waL & (~ state.wbM));
		state.wbM=(state.wat ^ state.wbM);
		state.wbM=(state.wbM & (~ state.wbi));
		state.wat=(state.wbl ^ state.wj);
		state.wbO=(state.wat ^ state.wbO);
		state.wbO=(state.waL & state.wbO);
		state.wbO=(state.waR ^ state.wbO);
		state.waR=(state.wbE & (~ state.wat));
		state.waR=(state.wj ^ state.waR);
		state.wbS=(state.wal | state.waR);
		// Gives waR the same value as wbS on the line above; the order matters because this line
		// overwrites the waR that wbS read.
		state.waR=(state.wal | state.waR);
		state.wam=(state.wbE & (~ state.wat));
		state.wam=(state.wbl ^ state.wam);
		state.waR=(state.wam ^ state.waR);
		state.waR=(state.waL & (~ state.waR));
		state.waR=(state.wcm ^ state.waR);
		state.waR=(state.waR & (~ state.wbi));
		state.wcm=(state.wbE & (~ state.wat));
		state.wcm=(state.wal | state.wcm);
		state.wbk=(state.wbE & (~ state.wbl));
		state.wbk=(state.wat ^ state.wbk);
		state.wbk=(state.wbk ^ state.wal);
		state.wbI=(state.wbl ^ state.wbI);
		state.waY=(state.wbI ^ state.waY);
		state.wt=(state.waY ^ state.wt);
		state.waR=(state.wt ^ state.waR);
		// wE is accumulated, after all its uses as a mask in the wM block. The next line then
		// clears wr in the new wE lanes.
		state.wE=(state.waR ^ state.wE);
		state.wr=(state.wr & (~ state.wE));
		state.waR=(state.waL & state.wbI);
		state.waR=(state.wbk ^ state.waR);
		state.wbM=(state.waR ^ state.wbM);
		// wO is accumulated, and the lines after it derive wO/wy/wG combinations.
		state.wO=(state.wbM ^ state.wO);
		state.wbM=(state.wO ^ state.wy);
		state.waR=(state.wG | state.wO);
		state.waR=(state.wbM ^ state.waR);
		state.wbk=(state.wO & (~ state.wy));
		state.wt=(state.wbk & (~ state.wG));
		state.waY=(state.wbk & (~ state.wG));
		state.wcl=(state.wy | state.wbk);
		state.wct=(state.wcl & (~ state.wG));
		state.wbG=(state.wcl & (~ state.wG));
		state.wbG=(state.wy ^ state.wbG);
		state.wai=(state.wbk ^ state.wai);
		state.wcB=(state.wbk & (~ state.wG));
		state.wcB=(state.wy ^ state.wcB);
		state.waT=(state.wO | state.wy);
		state.wau=(state.waT ^ state.wau);
		state.waT=(state.wO & (~ state.wG));
		state.wae=(state.wy & (~ state.wO));
		state.waY=(state.wae ^ state.waY);
		state.wbx=(state.wy & (~ state.wae));
		state.wct=(state.wbx ^ state.wct);
		state.waD=(state.wG | state.wbx);
		state.waD=(state.wae ^ state.waD);
		state.wcD=(state.wae & (~ state.wG));
		state.wcD=(state.wcl ^ state.wcD);
		state.wcl=(state.wae ^ state.wG);
		state.waQ=(state.wO & (~ state.wG));
		// Leaves waQ equal to wO & wG, since XOR-ing wO with wO & ~wG clears the lanes where wG is
		// 0: wO=1, wG=0 gives 1^1=0.
		state.waQ=(state.wO ^ state.waQ);
		state.wcp=(state.wO & state.wy);
		state.wcp=(state.wcp & (~ state.wG));
		state.wcp=(state.wbx ^ state.wcp);
		state.wbS=(state.wbI ^ state.wbS);
		state.wbS=(state.waL & state.wbS);
		state.wcm=(state.wbI ^ state.wcm);
		state.wbS=(state.wcm ^ state.wbS);
		state.wbS=(state.wbS | state.wbi);
		state.wbS=(state.wbO ^ state.wbS);
		state.wm=(state.wbS ^ state.wm);
		state.wbS=(state.wbE & state.wbl);
		state.wbS=(state.wat ^ state.wbS);
		state.wat=(state.wal & state.wbS);
		state.wat=(state.wbI ^ state.wat);
		state.waW=(state.wat ^ state.waW);
		state.wbS=(state.wal & (~ state.wbS));
		state.wbS=(state.wam ^ state.wbS);
		state.wbS=(state.waL & state.wbS);
		state.wbS=(state.wS ^ state.wbS);
		state.wbS=(state.wbi | state.wbS);
		state.wbS=(state.waW ^ state.wbS);
		// wA is accumulated. The closing block combines it with we, wY, wcy, wcz and wbJ under the
		// new wQ and wbu masks.
		state.wA=(state.wbS ^ state.wA);
		state.wbS=(state.wA & state.we);
		state.wbS=(state.we ^ state.wbS);
		state.wbS=(state.wQ & (~ state.wbS));
		state.waW=(state.wA & state.wcy);
		state.waW=(state.we ^ state.waW);
		state.wS=(state.wQ & (~ state.waW));
		// Both this line and the one above read the same earlier waW, so wS and waW end up equal;
		// only the line above may come first, since this one overwrites waW.
		state.waW=(state.wQ & (~ state.waW));
		state.wam=(state.we ^ state.wA);
		state.wam=(state.wQ & (~ state.wam));
		state.wat=(state.wA & state.wbJ);
		state.wat=(state.wbJ ^ state.wat);
		state.wbI=(state.wQ & (~ state.wA));
		state.wbO=(state.wA & state.we);
		state.wbO=(state.wcE ^ state.wbO);
		state.wbO=(state.wQ & (~ state.wbO));
		state.wcm=(state.wA & (~ state.wcy));
		state.wcm=(state.wcz ^ state.wcm);
		state.wbI=(state.wcm ^ state.wbI);
		state.wbS=(state.wcm ^ state.wbS);
		state.wbS=(state.wbS & (~ state.wbu));
		state.wcm=(state.wA & (~ state.we));
		state.wcm=(state.wcz ^ state.wcm);
		state.wcm=(state.wQ & state.wcm);
		state.wbx=(state.wA & state.wcz);
		state.wbx=(state.wcz ^ state.wbx);
		state.wcs=(state.wA & (~ state.wcz));
		state.wcs=(state.wY ^ state.wcs);
		state.wam=(state.wcs ^ state.wam);
		state.wam=(state.wam & (~ state.wbu));
		state.waq=(state.wA & (~ state.waq));
		state.waq=(state.waq & (~ state.wQ));
		state.waq=(state.wbu | state.waq);
		state.waq=(state.wbI ^ state.waq);
		// wbI is rebuilt only after waq has taken in its earlier value on the line above.
		state.wbI=(state.wA & state.wY);
		state.wbI=(state.wcE ^ state.wbI);
		state.wbI=(state.wQ & (~ state.wbI));
		state.wcs=(state.wA & state.we);
		state.wcs=(state.wQ & (~ state.wcs));
		state.wcs=(state.wat ^ state.wcs);
		state.wcs=(state.wcs & (~ state.wbu));
		state.wcv=(state.wA & (~ state.wcz));
		state.wcv=(state.we ^ state.wcv);
		state.wb=(state.wcv ^ state.wb);
		// The last steps fold wcv into wb, which already holds wQ & ~wcy from the wbn block, and
		// then fold wb into waw.
		state.waw=(state.wb ^ state.waw);
	}
}
