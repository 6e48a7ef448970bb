package unnamed;

/**
 * Seeded random number generator producing results in blocks of 256.
 */
public final class SeededRandom {
	
	/** Internal state for the random number generator. */
	private int state[] = new int[256];
	
	/** Accumulator mixed into every generated value. */
	private int accumulator;
	
	/** Last generated value. */
	private int lastResult;
	
	/** Counter increased once per generated block. */
	private int counter;
	
	/** Pre-generated random numbers. */
	public int results[] = new int[256];
	
	/** Number of remaining pre-generated numbers. */
	public int randrsl;

	/**
	 * Creates and initializes the random number generator.
	 */
	public SeededRandom() {
		// Unseeded, the state comes from constants alone, so every new instance yields the same
		// sequence.
		mix(false);
	}

	/**
	 * Seeds the generator with the given value.
	 *
	 * @param seed Seed value for random sequence
	 */
	public final void seed(int seed) {
		// Example for seed 3: entries 0, 1, 2 become 3, 0, 5. accumulator, lastResult and counter
		// are not reset, so an equal seed repeats a sequence only from an equal prior state.
		for (int i = 0; i < 256; i++) {
			results[i] = seed * i ^ seed;
		}
		mix(true);
	}

	/**
	 * Core generation algorithm producing 256 new random numbers.
	 */
	private void generate() {
		int i, j, x, y;
		// counter grows once per block, so lastResult differs between blocks.
		lastResult = lastResult + (++counter);

		// Main generation loop - processes 256 numbers in 4-number groups
		for (i = 0, j = 128; i < 128; ) {
			// First number in group
			x = state[i];
			// The four steps of each group shift by 13 left, 6 right, 2 left and 16 right, in that
			// order; both loops repeat this.
			accumulator = accumulator ^ (accumulator << 13);
			accumulator = accumulator + state[j++];
			// (x & 1020) >> 2 picks index 0-255 from bits 2-9 of x; the lookup below uses bits
			// 10-17 of y.
			y = state[(x & 1020) >> 2] + accumulator + lastResult;
			state[i] = y;
			lastResult = state[(y >> 8 & 1020) >> 2] + x;
			results[i++] = lastResult;

			// Second number in group
			x = state[i];
			accumulator = accumulator ^ (accumulator >>> 6);
			accumulator = accumulator + state[j++];
			y = state[(x & 1020) >> 2] + accumulator + lastResult;
			state[i] = y;
			lastResult = state[(y >> 8 & 1020) >> 2] + x;
			results[i++] = lastResult;

			// Third number in group
			x = state[i];
			accumulator = accumulator ^ (accumulator << 2);
			accumulator = accumulator + state[j++];
			y = state[(x & 1020) >> 2] + accumulator + lastResult;
			state[i] = y;
			lastResult = state[(y >> 8 & 1020) >> 2] + x;
			results[i++] = lastResult;

			// Fourth number in group
			x = state[i];
			accumulator = accumulator ^ (accumulator >>> 16);
			accumulator = accumulator + state[j++];
			y = state[(x & 1020) >> 2] + accumulator + lastResult;
			state[i] = y;
			lastResult = state[(y >> 8 & 1020) >> 2] + x;
			results[i++] = lastResult;
		}

		// Second half of state
		for (j = 0; j < 128; ) {
			// First number in group
			x = state[i];
			// i is not reset, so this loop writes entries 128-255 while j reads entries 0-127.
			accumulator = accumulator ^ (accumulator << 13);
			accumulator = accumulator + state[j++];
			y = state[(x & 1020) >> 2] + accumulator + lastResult;
			state[i] = y;
			lastResult = state[(y >> 8 & 1020) >> 2] + x;
			results[i++] = lastResult;

			// Second number in group
			x = state[i];
			accumulator = accumulator ^ (accumulator >>> 6);
			accumulator = accumulator + state[j++];
			y = state[(x & 1020) >> 2] + accumulator + lastResult;
			state[i] = y;
			lastResult = state[(y >> 8 & 1020) >> 2] + x;
			results[i++] = lastResult;

			// Third number in group
			x = state[i];
			accumulator = accumulator ^ (accumulator << 2);
			accumulator = accumulator + state[j++];
			y = state[(x & 1020) >> 2] + accumulator + lastResult;
			state[i] = y;
			lastResult = state[(y >> 8 & 1020) >> 2] + x;
			results[i++] = lastResult;

			// Fourth number in group
			x = state[i];
			accumulator = accumulator ^ (accumulator >>> 16);
			accumulator = accumulator + state[j++];
			y = state[(x & 1020) >> 2] + accumulator + lastResult;
			state[i] = y;
			lastResult = state[(y >> 8 & 1020) >> 2] + x;
			results[i++] = lastResult;
		}
	}

	/**
	 * Mixing function to initialize/recycle the state.
	 *
	 * @param flag If true, mixes results array into state and mixes the state a second time
	 */
	private void mix(boolean flag) {
		int a, b, c, d, e, f, g, h;
		// Initialize with golden ratio constant
		a = b = c = d = e = f = g = h = 0x9E3779B9;

		// Initial mixing phase
		for (int i = 0; i < 4; i++) {
			// Four rounds spread the constant before any state is written.
			a = a ^ (b << 11);
			d = d + a;
			b = b + c;
			b = b ^ (c >>> 2);
			e = e + b;
			c = c + d;
			c = c ^ (d << 8);
			f = f + c;
			d = d + e;
			d = d ^ (e >>> 16);
			g = g + d;
			e = e + f;
			e = e ^ (f << 10);
			h = h + e;
			f = f + g;
			f = f ^ (g >>> 4);
			a = a + f;
			g = g + h;
			g = g ^ (h << 8);
			b = b + g;
			h = h + a;
			h = h ^ (a >>> 9);
			c = c + h;
			a = a + b;
		}

		// Main mixing loop
		for (int i = 0; i < 256; i += 8) {
			// When seeding, each 8-word block of results is folded in before the block is mixed
			// and stored.
			if (flag) {
				// Incorporate the seeded results
				a = a + results[i];
				b = b + results[i + 1];
				c = c + results[i + 2];
				d = d + results[i + 3];
				e = e + results[i + 4];
				f = f + results[i + 5];
				g = g + results[i + 6];
				h = h + results[i + 7];
			}
			// Mixing operations
			a = a ^ (b << 11); d = d + a; b = b + c; b = b ^ (c >>> 2); e = e + b; c = c + d; c = c ^ (d << 8); f = f + c; d = d + e; d = d ^ (e >>> 16); g = g + d; e = e + f; e = e ^ (f << 10); h = h + e; f = f + g; f = f ^ (g >>> 4); a = a + f; g = g + h; g = g ^ (h << 8); b = b + g; h = h + a; h = h ^ (a >>> 9); c = c + h; a = a + b;
			// Store new state
			state[i] = a; state[i + 1] = b; state[i + 2] = c; state[i + 3] = d; state[i + 4] = e; state[i + 5] = f; state[i + 6] = g; state[i + 7] = h;
		}

		if (flag) {
			// Second pass: mix the state produced above into itself
			for (int i = 0; i < 256; i += 8) {
				// After the first pass, early entries depend only on early seed words. This pass
				// starts from the final a-h, so every entry depends on all of them.
				a = a + state[i];
				b = b + state[i + 1];
				c = c + state[i + 2];
				d = d + state[i + 3];
				e = e + state[i + 4];
				f = f + state[i + 5];
				g = g + state[i + 6];
				h = h + state[i + 7];
				// Mixing operations
				a = a ^ (b << 11); d = d + a; b = b + c; b = b ^ (c >>> 2); e = e + b; c = c + d; c = c ^ (d << 8); f = f + c; d = d + e; d = d ^ (e >>> 16); g = g + d; e = e + f; e = e ^ (f << 10); h = h + e; f = f + g; f = f ^ (g >>> 4); a = a + f; g = g + h; g = g ^ (h << 8); b = b + g; h = h + a; h = h ^ (a >>> 9); c = c + h; a = a + b;
				// Store new state
				state[i] = a; state[i + 1] = b; state[i + 2] = c; state[i + 3] = d; state[i + 4] = e; state[i + 5] = f; state[i + 6] = g; state[i + 7] = h;
			}
		}

		// Generate new numbers
		generate();
		// Set to 256 because nextInt decrements before indexing, so results[255] is returned
		// first.
		randrsl = 256;
	}

	/**
	 * Returns the next random integer.
	 *
	 * @return Next random number
	 */
	public final int nextInt() {
		// Values are handed out from results[255] down to results[0]. When the block is used up
		// the count has dropped to -1; a new block is generated and 255 is used directly.
		if (randrsl-- == 0) {
			// Pre-generated numbers exhausted, generate more
			generate();
			randrsl = 255;
		}
		return results[randrsl];
	}
}
