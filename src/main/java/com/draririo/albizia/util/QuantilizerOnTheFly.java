package com.draririo.albizia.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps at most b buffers of k sorted values, each with a weight, so memory stays bounded and
 * quantiles are approximate.
 */
public class QuantilizerOnTheFly implements AlbiQuantilizer
{
   int _b_number;
   int _k_size;
   QuantilizerBuffer _buffers[];
   QuantilizerBuffer _tmpBuffer;
   int _i_NotFull;
   double _minValue;
   double _maxValue;
   
   class QuantilizerBuffer
   {
      QuantilizerBuffer(int size)
      {
         _values = new double[size];
         _size = size;
         setEmpty();
      }
      void setEmpty()
      {
         _weight = 1;
         _level = 0;
         _number = 0;//value between 0 and size, both included
         _idxCollapse = 0;
      }
      int _weight;
      /**
       * Buffers filled by addValue have level 0; a merged buffer gets a level above every buffer
       * it was made from.
       */
      int _level;
      int _size;
      double _values[];
      int _number;
      /**
       * Read cursor into _values, used only while merging.
       */
      int _idxCollapse;
   }
   
   public QuantilizerOnTheFly()
   {
      this(5, 200);
   }
   
   /**
    * Constructor
    * @param b : the maximum number of buffers. (need 2 or more)
    * @param k : the size of each buffer. (need 5 or more)
    */
   public QuantilizerOnTheFly(int b, int k)
   {
      // Out-of-range sizes are raised to the minimum rather than rejected.
      if( b < 2)
         b = 2;
      if(k < 5)
         k = 5;
      
      _b_number = b;
      _k_size = k;
      _buffers = new QuantilizerBuffer[_b_number];
      for(int i = 0; i < _b_number; i++)
      {
         _buffers[i] = new QuantilizerBuffer(_k_size);
      }
      _tmpBuffer = new QuantilizerBuffer(_k_size);
      
      _i_NotFull = 0;
      _minValue = Double.POSITIVE_INFINITY;
      _maxValue = Double.NEGATIVE_INFINITY;
   }
   
   /**
    * Reset all the buffers
    */
   public void reset()
   {
      for(int i = 0; i < _b_number; i++)
      {
         _buffers[i].setEmpty();
      }
      _tmpBuffer.setEmpty();
      _i_NotFull = 0;
      _minValue = Double.POSITIVE_INFINITY;
      _maxValue = Double.NEGATIVE_INFINITY;
   }
   
   /**
    * Prints the content of all the buffers (it's only for debug)
    */
   private void trace(String header)
   {
      System.out.println(header);
      for(int i = 0; i < _b_number; i++)
      {
         QuantilizerBuffer buffer = _buffers[i];
         System.out.print("Buffer[" + i + "](w=" + buffer._weight + ",l=" + buffer._level + ",s=" + buffer._number + ")");
         for(int j = 0; j < buffer._number; j++)
         {
            System.out.print(buffer._values[j] + " ");
         }
         if(i == _i_NotFull)
            System.out.print("...");
         System.out.println();
      }
   }
   
   /**
    * Adds a new value in the buffers
    * @param value: the value to analyse
    */
   public void addValue(double value)
   {
      if(value < _minValue)
         _minValue = value;
      if(value > _maxValue)
         _maxValue = value;
      if(_i_NotFull < 0)
      {
         //We collapse the last buffers into the temp buffer and swap buffers
         collapse(_buffers[_b_number - 1]._level);
         //This time, we are sure there is (at least) one free buffer 
      }
      //Add the value in the Not full buffer
      QuantilizerBuffer buffer = _buffers[_i_NotFull];
      // _i_NotFull is a valid index here, since the collapse above always frees a buffer.
      buffer._values[buffer._number] = value;
      buffer._number++;
      //If the buffer is full, we sort it and find the next not full buffer
      if(buffer._number >= buffer._size)
      {
         _i_NotFull = -1;// by default all the buffers are full
         for(int i = 0; i < _b_number; i++)
         {
            if(_buffers[i]._number != _buffers[i]._size)
            {
               //yes, we have found a not full buffer
               _i_NotFull = i;
               break;
            }
         }
         // The whole array is sorted only once every slot is filled, so no unfilled tail is mixed
         // in.
         Arrays.sort(buffer._values);
      }
   }
   
   /**
    * Collapse buffers of the specific level into the temporary buffer 
    * and swap it with the first collapsed buffer
    * @param level : the lowest level to collapse
    */
   private void collapse(int level)
   {
      ArrayList<QuantilizerBuffer> collapseBuffers = new ArrayList<QuantilizerBuffer>(_b_number + 1);
      // Takes buffers level by level, lowest first, until at least two are found; level ends one
      // above the highest level taken.
      while(collapseBuffers.size() < 2 )
      {
         for(int i = 0; i < _b_number; i++)
         {
            if(_buffers[i]._level == level)
            {
               collapseBuffers.add(_buffers[i]);
            }
         }
         level++;
      }
      collapse(collapseBuffers,_tmpBuffer,level);
      
      // The first merged-away buffer slot receives the merged result, and the old buffer becomes
      // the spare temp buffer; the second slot becomes the next one to fill.
      int idxfind = 0;
      for(int i = 0; i < _b_number; i++)
      {
         QuantilizerBuffer buffer = _buffers[i];
         if(buffer._level < level)
         {
            if(idxfind == 0)
            {
               _buffers[i] = _tmpBuffer;
               _tmpBuffer = buffer;
               idxfind++;
            }
            else if(idxfind == 1)
            {
               _i_NotFull = i;
            }
            buffer.setEmpty();
         }
      }
   }
   
   /**
    * Take the contents of the given buffers and collapse it into the result buffer 
    * @param buffers : array list of buffers to collapse, the buffer list will be updated (in fact the collapse index of each buffer will be reinitialized, do not trust this value after call)
    * @param result : the result buffer, it will be reinitialized before filling it
    * @param level : the level of the result buffer
    */
   private void collapse(ArrayList<QuantilizerBuffer> buffers, QuantilizerBuffer result, int level)
   {
      result.setEmpty();
      result._weight = 0;
      result._level = level;
      
      double nbrOfVirtualValues = 0.0;
      for(int i = 0; i < buffers.size(); i++)
      {
         QuantilizerBuffer buffer = buffers.get(i);
         // Each stored value stands for _weight inputs, e.g. full buffers of 200 with weights 1
         // and 2 count as 600 values, giving a step of 3.
         nbrOfVirtualValues += buffer._weight * buffer._number;
         result._weight += buffer._weight;
         buffer._idxCollapse = 0;
      }
      int virtualSize = result._size;
      // Level -1 is the final output: the first limit of 1.0 takes the minimum, and one step fewer
      // spreads the picks out to the maximum. E.g. 4 quantiles over 100 values: 5 slots, step 25,
      // limits 1, 26, 51, 76, 101.
      if(level == -1)
      {
         //The quantiles include both the minimum and the maximum values
         virtualSize -= 1;
      }
      double stepBetween2Values = nbrOfVirtualValues / virtualSize;
      double limitIndex = stepBetween2Values / 2;
      double currentIndex = 0.0;
      if(level == -1)
         limitIndex = 1.0f;
      double currentValue = Double.NaN;
      while(result._number < result._size)
      {
         // Merges the sorted buffers by always taking the smallest head until the weighted count
         // reaches the limit.
         for(; currentIndex < limitIndex;)
         {
            int nbrFinishedBuffer = 0;
            double minValue = Double.MAX_VALUE;
            QuantilizerBuffer minBuffer = null;
            for(int i = 0; i < buffers.size(); i++)
            {
               QuantilizerBuffer buffer = buffers.get(i);
               if(buffer._idxCollapse >= buffer._number)
               {
                  nbrFinishedBuffer++;
               }
               else if(buffer._values[buffer._idxCollapse] < minValue)
               {
                  minValue = buffer._values[buffer._idxCollapse];//xij
                  minBuffer = buffer;//Y
               }
            }
            if(minBuffer != null)
            {
               minBuffer._idxCollapse++;
               currentValue = minValue;
               currentIndex += minBuffer._weight;
            }
            else
            {
               //All the buffers are exhausted
               assert(nbrFinishedBuffer == buffers.size());
               break;
            }
         }
         // If the buffers run out first, or a heavy value already passed this limit, the slot gets
         // the last value taken, or NaN if none; with no input every quantile is NaN.
         result._values[result._number] = currentValue;
         result._number++;
         limitIndex += stepBetween2Values;
      }
   }
   
   /**
    * Collapse all buffers (different from empty) and leaves the given number of quantiles
    * @param nbrQuantiles
    * @return the quantiles
    */
   public double[] computeQuantiles(int nbrQuantiles)
   {
      ArrayList<QuantilizerBuffer> buffers = new ArrayList<QuantilizerBuffer>(_b_number + 1);
      for(int i =0 ; i < _b_number; i++)
      {
         QuantilizerBuffer buffer = _buffers[i];
         if(buffer._number == 0)
         {
            //This buffer is empty
            continue;
         }
         else if(buffer._number == buffer._size)
         {
            //This buffer is full and sorted! --> nothing to do
         }
         else
         {
            //This buffer is incomplete!! --> sort it!
            Arrays.sort(buffer._values,0, buffer._number);
         }
         buffers.add(buffer);
      }
      // One slot more than nbrQuantiles so that both the minimum and the maximum are included.
      QuantilizerBuffer result = new QuantilizerBuffer(nbrQuantiles + 1);
      collapse(buffers, result, -1);
      // Merged buffers no longer hold the extremes: bounds 0 and n are the tracked min and max.
      if(!buffers.isEmpty())
      {
         result._values[0] = _minValue;
         result._values[nbrQuantiles] = _maxValue;
      }
      return result._values;
   }

}
