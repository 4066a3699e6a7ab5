/*
 * Generates pseudo-random ints in batches of 256. The constructor scrambles eight fixed words and
 * spreads them through `memory`. Each `generate` call rewrites `memory` in place and fills
 * `results`. `nextValue` hands `results` out from the top index down and calls `generate` when the
 * batch runs out. `seed` XORs caller words into `memory` and starts a fresh batch.
 */
package ZaldeBex;

public class IsaacRandom
{
	/**
	 * `mixA`, `mixB` and `counter` carry over between batches; `remaining` counts results not yet
	 * returned.
	 */
	private int mixA, mixB, counter, remaining;
	private int[] memory = new int[256];
	private int[] results = new int[256];

	public IsaacRandom()
	{
		initState(false);
	}

	/**
	 * Returns `results[255]` down to `results[0]`. After `results[0]`, `remaining` is 0, so the
	 * next call generates and returns the new `results[255]`.
	 */
	public int nextValue()
	{
		if (this.remaining-- == 0)
		{
			generate();
			this.remaining = 255;
		}
		return this.results[this.remaining];
	}

	/**
	 * Entries wrap by `i % 256`, so in a 300-word seed, entry 256 is XORed into `memory[0]` again.
	 * `mixA`, `mixB` and `counter` are kept, and with `remaining` at 255 the next value is
	 * `results[254]`.
	 */
	public void seed(int[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			this.memory[i % 256] ^= data[i];
		}

		generate();
		this.remaining = 255;
	}

	private void initState(boolean withSeed)
	{

		int a = 0x9e3779b9, b = 0x9e3779b9, c = 0x9e3779b9, d = 0x9e3779b9,
		e = 0x9e3779b9, f = 0x9e3779b9, g = 0x9e3779b9, h = 0x9e3779b9;

		// Four scrambling passes mix the eight equal starting words before any of them is stored.
		for (int i = 0; i < 4; i++)
		{
			a ^= b << 11;
			d += a;
			b += c;
			b ^= c >>> 2;
			e += b;
			c += d;
			c ^= d << 8;
			f += c;
			d += e;
			d ^= e >>> 16;
			g += d;
			e += f;
			e ^= f << 10;
			h += e;
			f += g;
			f ^= g >>> 4;
			a += f;
			g += h;
			g ^= h << 8;
			b += g;
			h += a;
			h ^= a >>> 9;
			c += h;
			a += b;
		}

		if (withSeed)
		{
			for (int i = 0; i < 256; i += 8)
			{
				a += this.results[i];
				b += this.results[i + 1];
				c += this.results[i + 2];
				d += this.results[i + 3];
				e += this.results[i + 4];
				f += this.results[i + 5];
				g += this.results[i + 6];
				h += this.results[i + 7];
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;
				this.memory[i] = a;
				this.memory[i + 1] = b;
				this.memory[i + 2] = c;
				this.memory[i + 3] = d;
				this.memory[i + 4] = e;
				this.memory[i + 5] = f;
				this.memory[i + 6] = g;
				this.memory[i + 7] = h;
			}

			for (int i = 0; i < 256; i += 8)
			{
				a += this.memory[i];
				b += this.memory[i + 1];
				c += this.memory[i + 2];
				d += this.memory[i + 3];
				e += this.memory[i + 4];
				f += this.memory[i + 5];
				g += this.memory[i + 6];
				h += this.memory[i + 7];
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;
				this.memory[i] = a;
				this.memory[i + 1] = b;
				this.memory[i + 2] = c;
				this.memory[i + 3] = d;
				this.memory[i + 4] = e;
				this.memory[i + 5] = f;
				this.memory[i + 6] = g;
				this.memory[i + 7] = h;
			}

		}
		else
		{
			// Each pass scrambles the eight words further and stores them, so 32 passes fill all
			// 256 entries of `memory`.
			for (int i = 0; i < 256; i += 8)
			{
				a ^= b << 11;
				d += a;
				b += c;
				b ^= c >>> 2;
				e += b;
				c += d;
				c ^= d << 8;
				f += c;
				d += e;
				d ^= e >>> 16;
				g += d;
				e += f;
				e ^= f << 10;
				h += e;
				f += g;
				f ^= g >>> 4;
				a += f;
				g += h;
				g ^= h << 8;
				b += g;
				h += a;
				h ^= a >>> 9;
				c += h;
				a += b;
				this.memory[i] = a;
				this.memory[i + 1] = b;
				this.memory[i + 2] = c;
				this.memory[i + 3] = d;
				this.memory[i + 4] = e;
				this.memory[i + 5] = f;
				this.memory[i + 6] = g;
				this.memory[i + 7] = h;
			}
		}

		// With 256 left, the first `nextValue` returns `results[255]` without generating again.
		generate();
		this.remaining = 256;
	}

	/**
	 * `counter` rises once per batch and feeds `mixB`. `mixA` cycles through shifts <<13, >>>6,
	 * <<2 and >>>16 every four words. Each new `memory[i]` and each `results[i]` (the new `mixB`)
	 * come from table lookups indexed by bits of the old and new word.
	 */
	private void generate()
	{
		this.counter++;
		this.mixB += this.counter;
		int x, y;
		int i = 0, j = 128;

		for (; i< 128;)
		{
			// `x` is read before `memory[i]` is overwritten; lookups may land on words already
			// rewritten in this batch.
			x = this.memory[i];
			this.mixA ^= this.mixA << 13;
			this.mixA += this.memory[j];
			j++;
			// (x & 1020) >>> 2 takes bits 2..9 of x, giving an index 0..255; the second lookup takes
			// bits 10..17 of y.
			this.memory[i] = y = this.memory[(x & 1020) >>> 2] + this.mixA + this.mixB;
			this.mixB = x + this.memory[(y >>> 8 & 1020) >>> 2];
			this.results[i] = this.mixB;
			i++;

			x = this.memory[i];
			this.mixA ^= this.mixA >>> 6;
			this.mixA += this.memory[j];
			j++;
			this.memory[i] = y = this.memory[(x & 1020) >>> 2] + this.mixA + this.mixB;
			this.mixB = x + this.memory[(y >>> 8 & 1020) >>> 2];
			this.results[i] = this.mixB;
			i++;

			x = this.memory[i];
			this.mixA ^= this.mixA << 2;
			this.mixA += this.memory[j];
			j++;
			this.memory[i] = y = this.memory[(x & 1020) >>> 2] + this.mixA + this.mixB;
			this.mixB = x + this.memory[(y >>> 8 & 1020) >>> 2];
			this.results[i] = this.mixB;
			i++;

			x = this.memory[i];
			this.mixA ^= this.mixA >>> 16;
			this.mixA += this.memory[j];
			j++;
			this.memory[i] = y = this.memory[(x & 1020) >>> 2] + this.mixA + this.mixB;
			this.mixB = this.memory[(y >>> 8 & 1020) >>> 2] + x;
			this.results[i] = this.mixB;
			i++;
		}

		// `i` continues from 128 while `j` wraps to 0, so the second half pairs with the first
		// half that was just rewritten.
		j = 0;

		for (; j < 128;)
		{
			x = this.memory[i];
			this.mixA ^= this.mixA << 13;
			this.mixA += this.memory[j];
			j++;
			this.memory[i] = y = this.memory[(x & 1020) >>> 2] + this.mixA + this.mixB;
			this.mixB = x + this.memory[(y >>> 8 & 1020) >>> 2];
			this.results[i] = this.mixB;
			i++;

			x = this.memory[i];
			this.mixA ^= this.mixA >>> 6;
			this.mixA += this.memory[j];
			j++;
			this.memory[i] = y = this.memory[(x & 1020) >>> 2] + this.mixA + this.mixB;
			this.mixB = x + this.memory[(y >>> 8 & 1020) >>> 2];
			this.results[i] = this.mixB;
			i++;

			x = this.memory[i];
			this.mixA ^= this.mixA << 2;
			this.mixA += this.memory[j];
			j++;
			this.memory[i] = y = this.memory[(x & 1020) >>> 2] + this.mixA + this.mixB;
			this.mixB = x + this.memory[(y >>> 8 & 1020) >>> 2];
			this.results[i] = this.mixB;
			i++;

			x = this.memory[i];
			this.mixA ^= this.mixA >>> 16;
			this.mixA += this.memory[j];
			j++;
			this.memory[i] = y = this.memory[(x & 1020) >>> 2] + this.mixA + this.mixB;
			this.mixB = this.memory[(y >>> 8 & 1020) >>> 2] + x;
			this.results[i] = this.mixB;
			i++;
		}
	}
}
