/*
 * Writes each accepted product as either an XML product element or a braced list, optionally with
 * its probability. pushLiteral and popLiteral keep a stack of nodes and signs in two parallel
 * backing lists that never shrink, while _size marks the live top. The two read-only views expose
 * only the first _size entries. checkFinal prints the current stack through those views.
 * checkCurrent accepts every partial product.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiWriter;
import com.draririo.albizia.api.AlbiZFilter;
import com.draririo.albizia.parser.XMLEscape;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Display cuts
 */
public class ZDisplayCuts implements AlbiZFilter {
	/**
	 * Stack depth shared by both views. Backing entries at or beyond this index are stale
	 * leftovers from earlier, deeper paths.
	 */
	private int _size = 0;

	/**
	 * An inner class that reads the outer _size, so its size follows push and pop without copying.
	 * For example, with 5 backing entries and _size 3, size() is 3.
	 */
	class UnmodifiableTruncatedList<E> extends AbstractList<E> {
		private final AbstractList<E> l;
		UnmodifiableTruncatedList(AbstractList<E> list) {l = list;}
		public int size() {return _size;}

		public E get(int index) {
			rangeCheck(index);
			return l.get(index);
		}

		public E set(int index, E element) {throw new UnsupportedOperationException();}
		public void add(int index, E element) {throw new UnsupportedOperationException();}
		public E remove(int index) {throw new UnsupportedOperationException();}
		protected void removeRange(int fromIndex, int toIndex) {throw new UnsupportedOperationException();}
		public boolean addAll(Collection<? extends E> c) {throw new UnsupportedOperationException();}
		public boolean addAll(int index, Collection<? extends E> c) {throw new UnsupportedOperationException();}

		public Iterator<E> iterator() {return listIterator();}

		/**
		 * An index equal to _size is allowed and starts the iterator at the end.
		 */
		public ListIterator<E> listIterator(final int index) {
			if (index<0 || index>_size)
				throw new IndexOutOfBoundsException("Index: "+index+", Size: "+_size);

			return new ListIterator<E>() {
				private final ListIterator<E> i = l.listIterator(index);

				public int nextIndex() {
					return i.nextIndex();
				}

				public boolean hasNext() {
					// The test is against _size rather than the backing list, so stale entries
					// above the top are never returned.
					return nextIndex()<_size;
				}

				public E next() {
					if (hasNext())
						return i.next();
					else
						throw new NoSuchElementException();
				}

				public int previousIndex() {
					return i.previousIndex();
				}

				public boolean hasPrevious() {
					return previousIndex()>=0;
				}

				public E previous() {
					if (hasPrevious())
						return i.previous();
					else
						throw new NoSuchElementException();
				}

				public void remove() {throw new UnsupportedOperationException();}
				public void set(E e) {throw new UnsupportedOperationException();}
				public void add(E e) {throw new UnsupportedOperationException();}
			};
		}

		public List<E> subList(int fromIndex, int toIndex) {throw new UnsupportedOperationException();}

		private void rangeCheck(int index) {
			if (index<0 || index>=_size)
				throw new IndexOutOfBoundsException("Index: "+index+","+"Size: "+_size);
		}
	}

	/**
	 * Node stack; it is reused across products and only grows past its initial capacity.
	 */
	AbstractList<AlbiNode> _cuts = new ArrayList<AlbiNode>(15);
	List<AlbiNode> _viewCuts = new UnmodifiableTruncatedList<AlbiNode>(_cuts);

	/**
	 * Signs parallel to _cuts: true means positive, false means negated.
	 */
	AbstractList<Boolean> _signs = new ArrayList<Boolean>(15);
	List<Boolean> _viewSigns = new UnmodifiableTruncatedList<Boolean>(_signs);

	AlbiWriter _writer;
	boolean _bXMLFormat, _bWithProbability;

	/**
	 * Construct a list with Literals of a cut. When the list is complete (checkFinal) it prints out the list
	 */
	protected ZDisplayCuts() {
		_writer = null;
	}

	public ZDisplayCuts(AlbiWriter writer, boolean XML, boolean withProbability) {
		_writer = writer;
		_bXMLFormat = XML;
		_bWithProbability = withProbability;
	}

	/**
	 * Display the MCS
	 *
	 * @param leaves
	 * @param signs
	 */
	protected void printCut(final List<AlbiNode> leaves, final List<Boolean> signs) throws IOException {
		if (_bXMLFormat) {
			_writer.append("  <product");
			if (_bWithProbability) {
				_writer.append(" probability='");
				_writer.append(Double.toString(computeProbabilityCut(leaves, signs)));
				_writer.append("'");
			}
			_writer.append(">").appendCR();

			// Walks from the top of the stack down, so the most recently pushed literal is written
			// first.
			for (int i = leaves.size()-1; i >= 0; i--) {
				_writer.append("    <variable name='");
				_writer.append(XMLEscape.toXML(leaves.get(i).getName()));
				_writer.append("'");
				// Only negated literals get a polarity attribute; positive ones omit it.
				if (!signs.get(i)) _writer.append(" polarity='0'");
				_writer.append("/>").appendCR();
			}

			_writer.append("  </product>").appendCR();
		} else {
			_writer.append("{");

			for (int i = leaves.size()-1; i >= 0; i--) {
				// A separator goes before every element except the first one written, at index
				// size-1.
				if (i < leaves.size()-1) _writer.append(", ");
				if (!signs.get(i)) _writer.append("-");
				_writer.append(leaves.get(i).getName());
			}
			_writer.append("}");

			if (_bWithProbability) {
				_writer.append("\t");
				_writer.append(Double.toString(computeProbabilityCut(leaves, signs)));
			}
			_writer.appendCR();
		}
	}

	/**
	 * Multiplies p for positive literals and 1-p for negated ones. For example, 0.1 positive and
	 * 0.2 negated give 0.1*0.8 = 0.08. The result is NaN as soon as any leaf has no distribution.
	 */
	private double computeProbabilityCut(final List<AlbiNode> leaves, final List<Boolean> signs) {
		double result = 1.0D;

		for (int i = leaves.size()-1; i >= 0; i--) {
			final AlbiExpression e = leaves.get(i).getDistribution();
			if (e == null) return Double.NaN;
			if (!signs.get(i))
				result *= (1.0D - e.getValue());
			else
				result *= e.getValue();
		}

		return result;
	}

	public boolean checkCurrent() {
		return true;
	}

	/**
	 * Prints the live part of the stack and always accepts the product.
	 */
	public boolean checkFinal() throws IOException {
		printCut(_viewCuts, _viewSigns);
		return true;
	}

	public void pushLiteral(AlbiNode node, boolean positive) {
		// Overwrites the stale slot when the backing lists already hold one at _size, otherwise
		// appends. For example, with size 4 and _size 2, slot 2 is replaced.
		if (_size>=_cuts.size()) {
			_cuts.add(node);
			_signs.add(positive);
		} else {
			_cuts.set(_size, node);
			_signs.set(_size, positive);
		}
		_size++;
	}

	public void popLiteral(AlbiNode node, boolean positive) {
		// These checks run only with assertions enabled. Popping only lowers _size, and the entry
		// stays behind to be overwritten by the next push.
		assert(_size>0);
		assert(_cuts.get(_size-1) == node);
		_size--;
	}
}
