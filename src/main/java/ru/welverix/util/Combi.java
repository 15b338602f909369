package ru.welverix.util;

import java.util.ArrayList;
import java.util.Random;

// Ranges and random permutations
public class Combi
{
	private static final Random s_Rnd = new Random();

	// 0..n-1
	public static int[] Range(int n)
	{
		int[] a = new int[n];
		for(int i = 0; i < n; i++)
			a[i] = i;
		return a;
	}

	// The j in 0..n-1 other than i for which Pred(i, j) holds
	public static ArrayList<Integer> RangeExcept(int n, int i, PredicateNN Pred)
	{
		ArrayList<Integer> r = new ArrayList<Integer>();
		for(int j = 0; j < n; j++)
			if(j != i && Pred.Call(i, j))
				r.add(j);
		return r;
	}

	// k distinct random numbers of 0..n-1, in random order
	public static int[] Permute(int k, int n)
	{
		int[] a = Range(n);
		for(int i = 0; i < k; i++)
		{
			int j = i + s_Rnd.nextInt(n - i), t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
		int[] r = new int[k];
		System.arraycopy(a, 0, r, 0, k);
		return r;
	}

	// k random elements of a, in random order
	public static int[] Permute(ArrayList<Integer> a, int k)
	{
		int[] p = Permute(k, a.size());
		for(int i = 0; i < k; i++)
			p[i] = a.get(p[i]);
		return p;
	}

	// r[i] = a[p[i]]
	public static <T> ArrayList<T> PermuteBy(ArrayList<T> a, int[] p)
	{
		ArrayList<T> r = new ArrayList<T>(p.length);
		for(int x : p)
			r.add(a.get(x));
		return r;
	}

	public static int[] Inverse(int[] p)
	{
		int[] r = new int[p.length];
		for(int i = 0; i < p.length; i++)
			r[p[i]] = i;
		return r;
	}
}
