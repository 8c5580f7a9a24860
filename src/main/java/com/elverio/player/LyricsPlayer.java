/*
 * Holds timed lyrics and works out, for a playback position in milliseconds, which two lines to
 * show, which word to highlight and how far through that word playback is. One of three parsers
 * fills the parallel ArrayLists with line, word and section timings, texts, colors and singer
 * types. measureLines then copies those lists into arrays and measures each line and word with a
 * Paint. updateProgress reads only the arrays, so measureLines has to run after parsing and before
 * the first updateProgress call. updateProgress and most getters share their state under lock, so
 * one thread can advance the timeline while another polls the getters.
 */
package com.elverio.player;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class LyricsPlayer
{
  /**
   * Parallel per-line and per-word lists filled by the parsers. Entry k of each line list
   * describes line k, and entry k of each word list describes word k; measureLines converts every
   * list into the matching array.
   */
  private final ArrayList lineStartList;
  private final ArrayList wordOffsetList;
  /**
   * Section boundaries in ms. A line is shown as sung only while the timeline lies inside some
   * section; gaps between sections get a countdown or a fade.
   */
  private final ArrayList sectionStartList = new ArrayList();
  private final ArrayList sectionEndList = new ArrayList();
  private final ArrayList lineEndList;
  private final ArrayList colorList;
  private final ArrayList singerList;
  /**
   * For each word, the index into lineTexts of the line it belongs to; measureLines uses it to
   * pick the text the word is measured in.
   */
  private int wordLines[];
  private final ArrayList textList;
  /**
   * Guards the display state that updateProgress writes and the getters read.
   */
  private final Object lock = new Object();
  private final ArrayList wordLengthList;
  private final ArrayList wordStartList;
  private final ArrayList wordEndList;
  private final ArrayList wordLineList;

  /**
   * Returns 1 when the current line sits in the primary row, 2 when it sits in the secondary row,
   * and -1 when no line is being sung.
   */
  public int getActiveSinger()
  {
    synchronized(lock)
    {    
      return activeSinger;
    }
  }

  /**
   * Recomputes all display state for the given position in ms. It first decides whether anything
   * is shown at all. It then finds the section and line containing timeline, places the current
   * line in a row by its position within the section, fills the other row with a neighbour and
   * locates the highlighted word. Outside sections it shows a countdown or the upcoming lines, or
   * fades the last ones out.
   */
  public void updateProgress(long timeline)
  {
    synchronized(lock)
    {
      int i, j;
      // Interlude holds before the 6 s lead-in to the first line, and throughout the first 10 s
      // when the song starts within 10 s. The gap handling further down may overwrite it.
      interlude = timeline < startTime - 6000 || (startTime < 10000 && timeline < 10000);
      // Nothing is shown more than 6 s before the first line, more than 5 s after endTime, or when
      // no section was parsed. Example with startTime 12000 and endTime 200000: positions below
      // 6000 or above 205000 are idle.
      if(timeline < startTime - 6000 || timeline > endTime + 5000 || sectionCount == 0)
      {
        idle = true;
        return;
      }
      idle = false;

      // Reset on every call, so a word highlight lasts only while some word actually contains
      // timeline.
      wordActive = false;
      currentSection = -1;
      // Linear scan; the first section whose closed range from start to end holds timeline wins.
      for(i=0; i<sectionCount; i++)
      {
        if(timeline >= sectionStarts[i] && timeline <= sectionEnds[i])
        {
          currentSection = i;
          break;
        }
      }

      currentLine = -1;
      if(currentSection >= 0)
      {
        countdown = 0;
        lineCounter = -1;
        for(i=0; i<lineCount; i++)
        {
          if(lineStarts[i] >= sectionStarts[currentSection] && timeline >= sectionStarts[currentSection]) lineCounter++;
          if(timeline >= lineStarts[i] && timeline <= lineEnds[i])
          {
            currentLine = i;
            break;
          }
        }

        currentWord = -1;
        if(currentLine >= 0)
        {
          // A neighbour counts only if it lies inside the same section, judged by whether the
          // current line ends before the section ends or starts after it starts.
          hasNextLine = lineEnds[currentLine] < sectionEnds[currentSection];
          hasPrevLine = lineStarts[currentLine] > sectionStarts[currentSection];

          // Even positions go to the primary row and odd ones to the secondary row, so consecutive
          // lines alternate between the two rows instead of scrolling.
          if(lineCounter % 2 == 0)
          {
            activeSinger = 1;

            primaryText = lineTexts[currentLine];
            primarySinger = singerTypes[currentLine];
            primaryColor = lineColors[currentLine];
            primaryBounds = lineBounds[currentLine];
            // The other row switches from the previous line, shown faded, to a preview of the next
            // line once a third of the current line has passed. Example: a line from 10000 to
            // 13000 switches at 11000. At a section edge the only existing neighbour is used, and
            // a one-line section leaves the other row empty.
            if(timeline > lineStarts[currentLine] + (lineEnds[currentLine] - lineStarts[currentLine]) / 3)
            {
              //show next line
              if(hasNextLine)
              {
                secondaryText = lineTexts[currentLine + 1];
                secondarySinger = singerTypes[currentLine + 1];
                secondaryColor = lineColors[currentLine + 1];
                secondaryBounds = lineBounds[currentLine + 1];
                secondaryFaded = false;
              }
              else if(hasPrevLine)
              {
                secondaryText = lineTexts[currentLine - 1];
                secondarySinger = singerTypes[currentLine - 1];
                secondaryColor = lineColors[currentLine - 1];
                secondaryBounds = lineBounds[currentLine - 1];
                secondaryFaded = true;
             } else
             {
               secondaryText = "";
               secondaryFaded = false;              
             }
            } else
            {
              //show previous line
              if(hasPrevLine)
              {
                secondaryText = lineTexts[currentLine - 1];
                secondarySinger = singerTypes[currentLine - 1];
                secondaryColor = lineColors[currentLine - 1];
                secondaryBounds = lineBounds[currentLine - 1];
                secondaryFaded = true;
              }
              else if(hasNextLine)
              {
                secondaryText = lineTexts[currentLine + 1];
                secondarySinger = singerTypes[currentLine + 1];
                secondaryColor = lineColors[currentLine + 1];
                secondaryBounds = lineBounds[currentLine + 1];
                secondaryFaded = false;
             } else
             {
               secondaryText = "";
               secondaryFaded = false;              
             }
            }
          } else
          {
            activeSinger = 2;

            secondaryText = lineTexts[currentLine];
            secondarySinger = singerTypes[currentLine];
            secondaryColor = lineColors[currentLine];
            secondaryBounds = lineBounds[currentLine];
            // Mirror of the primary case: the same one-third switch, with the neighbour written
            // into the primary row.
            if(timeline > lineStarts[currentLine] + (lineEnds[currentLine] - lineStarts[currentLine]) / 3)
            {
              if(hasNextLine)
              {
                primaryText = lineTexts[currentLine + 1];
                primarySinger = singerTypes[currentLine + 1];
                primaryColor = lineColors[currentLine + 1];
                primaryBounds = lineBounds[currentLine + 1];
                primaryFaded = false;
              }
              else if(hasPrevLine)
              {
                primaryText = lineTexts[currentLine - 1];
                primarySinger = singerTypes[currentLine - 1];
                primaryColor = lineColors[currentLine - 1];
                primaryBounds = lineBounds[currentLine - 1];
                primaryFaded = true;
              } else
              {
                primaryText = "";
                primaryFaded = false;              
              }
            } else
            {
              if(hasPrevLine)
              {
                primaryText = lineTexts[currentLine - 1];
                primarySinger = singerTypes[currentLine - 1];
                primaryColor = lineColors[currentLine - 1];
                primaryBounds = lineBounds[currentLine - 1];
                primaryFaded = true;
              }
              else if(hasNextLine)
              {
                primaryText = lineTexts[currentLine + 1];
                primarySinger = singerTypes[currentLine + 1];
                primaryColor = lineColors[currentLine + 1];
                primaryBounds = lineBounds[currentLine + 1];
                primaryFaded = false;
              }
              else
              {
                primaryText = "";
                primaryFaded = false;              
              }
            }
          }

          // Scans all words, not only those of the current line; the first word whose start-to-end
          // range holds timeline is highlighted.
          for(j = 0; j < wordCount; j++)
            if(timeline >= wordStarts[j] && timeline <= wordEnds[j])
            {
              currentWord = j;
              break;
            }

          if(currentWord >= 0)
          {
            wordActive = true;
            wordOffset = wordOffsets[currentWord];
            wordLength = wordLengths[currentWord];
            // Fraction of the word elapsed. Example: a word from 2000 to 2500 at timeline 2250
            // gives 0.5. Values above 0.98 snap to 1.0, so the last frames of a word draw it
            // completely.
            progress = (float)(timeline - wordStarts[currentWord]) / (wordEnds[currentWord] - wordStarts[currentWord]);
            if(progress > 0.98)
              progress = 1.0F;
            // Highlight edge in pixels. The prefix bounds cover the line up to the word's end, so
            // subtracting the word's own right edge approximates where the word begins, and the
            // word's right edge times progress advances across it. Example: prefix right 300, word
            // right 60 and progress 0.5 give 270.
            progressOffset = wordPrefixBounds[currentWord].right - wordBounds[currentWord].right + wordBounds[currentWord].right * progress;
          }
        } 
        else
        {
          // Timeline is inside a section but between lines. The row of the singer left active by
          // the previous call fades, and no singer is active.
          if(activeSinger == 1) primaryFaded = true;
          if(activeSinger == 2) secondaryFaded = true;
          activeSinger = -1;
        }
      } 
      else
      {
        //outside any section: count down to the next one or fade out
        activeSinger = -1;

        // Before the first line, countdown shows 4, 3, 2, 1 through the last four seconds.
        // Example: startTime 10000 at timeline 7500 gives 3; earlier in the 6 s lead-in it keeps
        // its previous value. The first line is previewed unfaded, together with the second if
        // that one belongs to the first section.
        if(timeline < startTime)
        {
          if(timeline >= startTime - 1000)
            countdown = 1;
          else if(timeline >= startTime - 2000)
            countdown = 2;
          else if(timeline >= startTime - 3000)
            countdown = 3;
          else if(timeline >= startTime - 4000)
            countdown = 4;

          primaryFaded = secondaryFaded = false;
          primaryText = lineTexts[0];
          primarySinger = singerTypes[0];
          primaryColor = lineColors[0];
          primaryBounds = lineBounds[0];
          if(lineCount > 1 && lineStarts[1] < sectionEnds[0])
          {
            secondaryText = lineTexts[1];
            secondarySinger = singerTypes[1];
            secondaryColor = lineColors[1];
            secondaryBounds = lineBounds[1];
          } else
          {
            secondaryText = "";
          }
        } else if(timeline <= endTime)
        {
          // nextSection becomes one past the last section that has already ended. Example:
          // sections ending at 20000 and 50000 with timeline 30000 give 1. It stays -1, and
          // nothing below runs, while no section has ended yet.
          nextSection = -1;
          for(i=0; i<sectionCount; i++)
          {
            if(timeline > sectionEnds[i]) nextSection = i + 1;
          }
          if(nextSection > 0)
          {
            // An interlude is marked only for gaps longer than 10 s, and only from 5 s after the
            // previous section until 6 s before the next one.
            if(sectionStarts[nextSection] > sectionEnds[nextSection - 1] + 10000 && timeline > sectionEnds[nextSection - 1] + 5000 && timeline < sectionStarts[nextSection] - 6000)
              interlude = true;
            else interlude = false;

            // In the 6 s before the next section its first lines are previewed; the numeric
            // countdown runs only when the gap exceeds 10 s.
            if(timeline >= sectionStarts[nextSection] - 6000
            && timeline < sectionStarts[nextSection])
            {
              //count to next section
              if(sectionStarts[nextSection] - sectionEnds[nextSection - 1] > 10000)
              {
                if(timeline >= sectionStarts[nextSection] - 1000)
                  countdown = 1;
                else if(timeline >= sectionStarts[nextSection] - 2000)
                  countdown = 2;
                else if(timeline >= sectionStarts[nextSection] - 3000)
                  countdown = 3;
                else if(timeline >= sectionStarts[nextSection] - 4000)
                  countdown = 4;
              }

              primaryFaded = secondaryFaded = false;
              // Finds the line that started before timeline and whose successor starts after it.
              // That successor is taken as the next section's first line and goes in the primary
              // row; the line after it goes in the secondary row if it starts before that section
              // ends. If no such line exists, the player goes idle.
              for(i=0; i<lineCount - 1; i++)
              {
                if(timeline > lineStarts[i] && timeline < lineStarts[i + 1])
                {
                  currentLine = i;
                  break;
                }
              }

              if(currentLine >= 0)
              {
                primaryText = lineTexts[currentLine + 1];
                primarySinger = singerTypes[currentLine + 1];
                primaryColor = lineColors[currentLine + 1];
                primaryBounds = lineBounds[currentLine + 1];
                if(currentLine + 2 < lineCount && lineStarts[currentLine + 2] < sectionEnds[nextSection])
                {
                  secondaryText = lineTexts[currentLine + 2];
                  secondarySinger = singerTypes[currentLine + 2];
                  secondaryColor = lineColors[currentLine + 2];
                  secondaryBounds = lineBounds[currentLine + 2];
                } else
                {
                  secondaryText = "";
                }
              } else
              {
                idle = true;
              }
            } else if(timeline > sectionEnds[nextSection - 1] && timeline <= sectionEnds[nextSection - 1] + 5000)
            {
              primaryFaded = secondaryFaded = true;
            }
            else
            {
              idle = true;
            }
          }
        } else
        {
          // Past endTime but within the 5 s tail allowed above, so both rows fade out.
          primaryFaded = secondaryFaded = true;
        }
      }
    }
  }

  /**
   * Runs without taking lock and replaces the arrays that updateProgress reads, so it must finish
   * before updateProgress is called. The arrays are sized from the lists, while wordCount and
   * lineCount come from the parser.
   */
  public void measureLines(Paint textPaint, Paint highlightPaint)
  {
    int i = textList.size();
    lineTexts = new String[i];
    for(int k=0; k<i; k++) 
      lineTexts[k] = (String)textList.get(k);

    i = lineStartList.size();
    lineStarts = new int[i];
    for(int k=0; k<i; k++) 
      lineStarts[k] = ((Integer)lineStartList.get(k)).intValue();

    i = lineEndList.size();
    lineEnds = new int[i];
    for(int k=0; k<i; k++) 
      lineEnds[k] = ((Integer)lineEndList.get(k)).intValue();

    i = wordOffsetList.size();
    wordOffsets = new int[i];
    for(int k=0; k<i; k++) 
      wordOffsets[k] = ((Integer)wordOffsetList.get(k)).intValue();
  
    i = wordLengthList.size();
    wordLengths = new int[i];
    for(int k=0; k<i; k++) 
      wordLengths[k] = ((Integer)wordLengthList.get(k)).intValue();

    i = wordStartList.size();
    wordStarts = new int[i];
    for(int k=0; k<i; k++) 
      wordStarts[k] = ((Integer)wordStartList.get(k)).intValue();
    
    i = wordEndList.size();
    wordEnds = new int[i];
    for(int k=0; k<i; k++) 
      wordEnds[k] = ((Integer)wordEndList.get(k)).intValue();

    i = sectionStartList.size();
    sectionStarts = new int[i];
    for(int k=0; k<i; k++) 
      sectionStarts[k] = ((Integer)sectionStartList.get(k)).intValue();

    i = sectionEndList.size();
    sectionEnds = new int[i];
    for(int k=0; k<i; k++) 
      sectionEnds[k] = ((Integer)sectionEndList.get(k)).intValue();

    i = wordLineList.size();
    wordLines = new int[i];
    for(int k=0; k<i; k++) 
      wordLines[k] = ((Integer)wordLineList.get(k)).intValue();

    i = colorList.size();
    // When no color was parsed, every line gets maleColor; likewise every line gets singer type 0
    // when no singer type was parsed.
    if(i > 0)
    {
      lineColors = new int[i];
      for(int k=0; k<i; k++) 
        lineColors[k] = ((Integer)colorList.get(k)).intValue();
    } else
    {
      i = textList.size();
      lineColors = new int[i];
      for(int k=0; k<i; k++) 
        lineColors[k] = maleColor;
    }
    i = singerList.size();
    if(i > 0)
    {
      singerTypes = new int[i];
      for(int k=0; k<i; k++) 
        singerTypes[k] = ((Integer)singerList.get(k)).intValue();
    } else
    {
      i = textList.size();
      singerTypes = new int[i];
      for(int k=0; k<i; k++) 
        singerTypes[k] = 0;
    }

    //measure full lines
    lineBounds = new Rect[lineTexts.length];
    // Bounds of each whole line, later handed out as primaryBounds or secondaryBounds.
    for(int k=0; k<lineTexts.length; k++)
    {
      Rect rect = new Rect();
      textPaint.getTextBounds(lineTexts[k], 0, lineTexts[k].length(), rect);
      lineBounds[k] = rect;
    }

    //measure words
    wordBounds = new Rect[wordCount];
    wordPrefixBounds = new Rect[wordCount];
    // wordLengths holds end indices, so getTextBounds with start and end measures exactly the
    // word, and measuring from 0 to that end gives the line up to and including the word. Example:
    // in "hi there", the word "there" has offset 3 and end 8.
    for(int k=0; k<wordCount; k++)
    {
      Rect rect = new Rect();
      String line = lineTexts[wordLines[k]];
      textPaint.getTextBounds(line, wordOffsets[k], wordLengths[k], rect);
      wordBounds[k] = rect;

      rect = new Rect();
      textPaint.getTextBounds(line, 0, wordLengths[k], rect);
      wordPrefixBounds[k] = rect;
    }
  }

  /**
   * Starts empty and idle, with newSectionPending true so that the first line parsed by a word
   * parser opens section 0. The three singer colors are read from the application resources here,
   * and the parsers store them per line in colorList.
   */
  public LyricsPlayer()
  {
    lineStartList = new ArrayList();
    lineEndList = new ArrayList();
    colorList = new ArrayList();
    singerList = new ArrayList();
    textList = new ArrayList();
    wordOffsetList = new ArrayList();
    wordLengthList = new ArrayList();
    wordStartList = new ArrayList();
    wordEndList = new ArrayList();
    wordLineList = new ArrayList();
    lineCount = 0;
    wordCount = 0;
    sectionCount = 0;
    countdown = 0;
    progressOffset = 0.0F;
    primaryFaded = false;
    secondaryFaded = false;
    hasNextLine = true;
    hasPrevLine = false;
    primaryColor = 0;
    secondaryColor = 0;
    primarySinger = 0;
    secondarySinger = 0;
    primaryText = "";
    secondaryText = "";
    scratchFlagA = false;
    wordOffset = -1;
    wordLength = -1;
    scratchFlagB = false;
    currentLine = -1;
    currentWord = -1;
    newSectionPending = true;
    currentSection = -1;
    nextSection = -1;
    wordActive = false;
    scratchTextA = "";
    scratchTextB = "";
    scratchTextC = "";
    scratchTextD = "";
    activeSinger = -1;
    idle = true;
    maleColor = ElveRioPlayerApplication.getInstance().getResources().getColor(R.color.lyric_male_color);
    femaleColor = ElveRioPlayerApplication.getInstance().getResources().getColor(R.color.lyric_female_color);
    mixColor = ElveRioPlayerApplication.getInstance().getResources().getColor(R.color.lyric_mix_color);
  }

  public boolean parseLyrics(String src)
  {
    boolean success = false;
    try
    {
      src = src.replace("\r\n", "\n");
      String lines[] = src.split("\n");
      String data[] = lines[0].split(" ");

      startTime = Integer.parseInt(data[0]);
      endTime = Integer.parseInt(data[1]);
      lineCount = Integer.parseInt(data[2]);
      wordCount = Integer.parseInt(data[3]);
      sectionCount = Integer.parseInt(data[4]);

      data = lines[1].split(" ");
      for(String d : data)
        lineStartList.add(Integer.parseInt(d));

      data = lines[2].split(" ");
      for(String d : data)
        lineEndList.add(Integer.parseInt(d));

      data = lines[3].split(" ");
      for(String d : data)
        wordOffsetList.add(Integer.parseInt(d));

      data = lines[4].split(" ");
      for(String d : data)
        wordLengthList.add(Integer.parseInt(d));

      data = lines[5].split(" ");
      for(String d : data)
        wordStartList.add(Integer.parseInt(d));

      data = lines[6].split(" ");
      for(String d : data)
        wordEndList.add(Integer.parseInt(d));

      data = lines[7].split(" ");
      for(String d : data)
        sectionStartList.add(Integer.parseInt(d));

      data = lines[8].split(" ");
      for(String d : data)
        sectionEndList.add(Integer.parseInt(d));

      data = lines[9].split(" ");
      for(String d : data)
        wordLineList.add(Integer.parseInt(d));

      boolean multiSinger = false;
      // A single marked line anywhere switches the whole song to multi-singer mode.
      for(int i=0; i<lineCount; i++)
      {
          String line = lines[i + 10];
          if(line != null && line.length() > 0 && 
          (line.charAt(0) == '+' || line.charAt(0) == '-' || line.charAt(0) == '@'))
          {
            multiSinger = true;
            break;
          }
      }

      // A leading '+' means singer type 1 in maleColor, '-' means type 2 in femaleColor and '@'
      // means type 3 in mixColor; the marker is stripped from the text.
      for(int i=0; i<lineCount; i++)
      {
          String line = lines[i + 10];
          int stype = 0;
          int color = maleColor;
          if(line != null && line.length() > 0 && 
          (line.charAt(0) == '+' || line.charAt(0) == '-' || line.charAt(0) == '@'))
          {
            if(line.charAt(0) == '+') stype = 1;              
            if(line.charAt(0) == '-') 
            {
              color = femaleColor;
              stype = 2;              
            }
            if(line.charAt(0) == '@') 
            {
              color = mixColor;
              stype = 3;              
            }
            line = line.substring(1);
          }
          // In multi-singer mode an unmarked line keeps the color of the line before it, so "-a"
          // followed by "b" colors b with femaleColor. With no marker anywhere, every line is type
          // 0 in maleColor.
          if(multiSinger && stype == 0)
          {
            if(colorList.size() > 0)
              color = ((Integer)colorList.get(colorList.size() - 1)).intValue();
          }

          colorList.add(Integer.valueOf(color));
          singerList.add(Integer.valueOf(stype));
          textList.add(line);
        }

      success = true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return success;
  }

  public String getPrimaryText()
  {
    synchronized(lock)
    {
      return primaryText;
    }
  }

  /**
   * Parses word-timed text. Each non-blank line is a run of space-separated tokens of the form
   * [ms]word, where ms is a plain integer, and blank lines separate sections. Line and section
   * ends are derived from word starts. Returns false on any exception, such as a token without
   * brackets or with a non-numeric time.
   */
  public boolean parseWordLyrics(String src)
  {
    try
    {
      int totalLines = 0;
      StringBuffer lineBuf = new StringBuffer();
      src = src.replace("\r\n", "\n");
      String lines[] = src.split("\n");

      boolean multiSinger = false;
      // Marker detection looks at the character after the first ']' of each raw line and skips
      // lines with fewer than three characters after it.
      for(int i=0; i<lines.length; i++)
      {
          if(lines[i].length() > 0)
          {
            int pos = lines[i].indexOf("]");
            if(pos > 0 && pos < lines[i].length() - 2)
            {
              String line = lines[i];
              line = line.substring(pos + 1);
              if(line.charAt(0) == '+' || line.charAt(0) == '-' || line.charAt(0) == '@')
              {
                multiSinger = true;
                break;
              }
            }
          }
      }

      for(int i=0; i<lines.length; i++)
      {
          String line = lines[i].trim();
          if(line.length() > 0)
          {
            String words[] = line.split(" ");
            String word;
            lineBuf.setLength(0);
            int offset = 0;
            for(int j=0; j<words.length; j++)
            {
                // Recorded before the token is parsed, so wordLineList gains one entry for every
                // word started.
                wordLineList.add(totalLines);
                int lbracket_pos = words[j].indexOf("[");
                int rbracket_pos = words[j].indexOf("]");
                int wordStartTime = Integer.parseInt(words[j].substring(lbracket_pos + 1, rbracket_pos));
                word = words[j].substring(rbracket_pos + 1);
                // Only the first token of a line may carry a singer marker; it sets the line's
                // color and type by the same rules as parseLyrics.
                if(j == 0)
                {
                    int stype = 0;
                    int color = maleColor;
                    if(word.charAt(0) == '+' || word.charAt(0) == '-' || word.charAt(0) == '@')
                    {
                      if(word.charAt(0) == '+') stype = 1;
                      if(word.charAt(0) == '-') 
                      {
                        color = femaleColor;
                        stype = 2;
                      }
                      if(word.charAt(0) == '@') 
                      {
                        color = mixColor;
                        stype = 3;
                      }
                      word = word.substring(1);
                    }
                  if(multiSinger && stype == 0)
                  {
                    if(colorList.size() > 0)
                      color = ((Integer)colorList.get(colorList.size() - 1)).intValue();
                  }

                  colorList.add(Integer.valueOf(color));
                  singerList.add(Integer.valueOf(stype));
                }
                // Strips the first further bracketed tag inside the word, so "[1200]lo[x]ve" gives
                // "love"; every copy of that exact tag is removed.
                int tagStart = word.indexOf("[");
                if(tagStart >= 0)
                {
                  int tagEnd = word.indexOf("]");
                  if(tagEnd > tagStart)
                  {
                    String tag = word.substring(tagStart, tagEnd + 1);
                    word = word.replace(tag, "");
                  }
                }

                // A word's end is known only once the next word starts, so the end appended here
                // belongs to the previous word and wordEndList runs one entry behind. That end is
                // the new start when it falls within 2500 ms of the previous start or on the same
                // line; otherwise it is the previous end plus 2500. Example: words at 1000 and
                // 1800 on one line, then a line at 9000: 1000 ends at 1800 and 1800 ends at 4300.
                wordStartList.add(wordStartTime);
                if(wordStartList.size() > 1)
                {
                  if(wordStartTime <= ((Integer)wordStartList.get(wordStartList.size() - 2)).intValue() + 2500 
                  || wordLineList.get(wordStartList.size() - 1).equals(wordLineList.get(wordStartList.size() - 2)))
                    wordEndList.add(wordStartTime);
                  else
                  {
                    if(wordEndList.size() > 0)
                      wordEndList.add(((Integer)wordEndList.get(wordEndList.size() - 1)).intValue() + 2500);
                    else
                      wordEndList.add(((Integer)wordStartList.get(wordStartList.size() - 2)).intValue() + 2500);
                    }
                  }

                // The first token of a line fixes the line start and opens a section if one is
                // pending. It also closes the previous line at the end of that line's last word,
                // which was appended just above.
                if(j == 0)
                {
                  lineStartList.add(wordStartTime);
                  if(newSectionPending)
                  {
                    newSectionPending = false;
                    sectionStartList.add(wordStartTime);
                  }
                  if(lineStartList.size() > 1)
                    lineEndList.add(wordEndList.get(wordEndList.size() - 1));
                }

                lineBuf.append(word);
                if(j < words.length - 1)
                  lineBuf.append(' ');

                // Offsets count characters in the rebuilt line text, with one space between words.
                wordOffsetList.add(offset);

                // end index of the word within the line text
                int wordEnd = offset + word.length();
                wordLengthList.add(wordEnd);
                offset = wordEnd + 1;
            }

            textList.add(lineBuf.toString());
            totalLines++;
          }
          else if(sectionStartList.size() > 0 && !newSectionPending)
          {
            // A blank line closes the current section 2500 ms after its last word start. The next
            // non-empty line then opens a new one. Blank lines before the first word, or after one
            // that already closed the section, are ignored.
            newSectionPending = true;
            sectionEndList.add(((Integer)wordStartList.get(wordStartList.size() - 1)).intValue() + 2500);
          }
      }

      // The last word, line and section all end 2500 ms after the last word start, which also
      // becomes endTime; startTime is the first line start. Input with no words makes these get
      // calls throw, and the method returns false.
      wordCount = wordStartList.size();

      endTime = ((Integer)wordStartList.get(wordCount - 1)).intValue() + 2500;
      wordEndList.add(endTime);
      lineEndList.add(endTime);
      lineCount = textList.size();
      sectionEndList.add(endTime);
      sectionCount = sectionStartList.size();

      startTime = ((Integer)lineStartList.get(0)).intValue();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
    return true;
  }

  public String getSecondaryText()
  {
    synchronized(lock)
    {
      return secondaryText;
    }
  }
  
  /**
   * Same format and rules as parseWordLyrics, except that times are converted by
   * PlayerUtils.parseTimeMs and a pause of 30 s or more before a line also splits sections.
   */
  public boolean parseWordLyricsTimed(String src)
  {
    try
    {
      int totalLines = 0;
      StringBuffer lineBuf = new StringBuffer();
      src = src.replace("\r\n", "\n");
      String lines[] = src.split("\n");

      boolean multiSinger = false;
      for(int i=0; i<lines.length; i++)
      {
          if(lines[i].length() > 0)
          {
            int pos = lines[i].indexOf("]");
            if(pos > 0 && pos < lines[i].length() - 2)
            {
              String line = lines[i];
              line = line.substring(pos + 1);
              if(line.charAt(0) == '+' || line.charAt(0) == '-' || line.charAt(0) == '@')
              {
                multiSinger = true;
                break;
              }
            }
          }
      }

      for(int i=0; i<lines.length; i++)
      {
          String line = lines[i].trim();
          if(line.length() > 0)
          {
            String words[] = line.split(" ");
            String word;
            lineBuf.setLength(0);
            int offset = 0;
            for(int j=0; j<words.length; j++)
            {
                wordLineList.add(totalLines);
                int lbracket_pos = words[j].indexOf("[");
                int rbracket_pos = words[j].indexOf("]");
                int wordStartTime = PlayerUtils.parseTimeMs(words[j].substring(lbracket_pos + 1, rbracket_pos));
                word = words[j].substring(rbracket_pos + 1);
                if(j == 0)
                {
                    int stype = 0;
                    int color = maleColor;
                    if(word.charAt(0) == '+' || word.charAt(0) == '-' || word.charAt(0) == '@')
                    {
                      if(word.charAt(0) == '+') stype = 1;
                      if(word.charAt(0) == '-') 
                      {
                        color = femaleColor;
                        stype = 2;
                      }
                      if(word.charAt(0) == '@') 
                      {
                        color = mixColor;
                        stype = 3;
                      }
                      word = word.substring(1);
                    }
                  if(multiSinger && stype == 0)
                  {
                    if(colorList.size() > 0)
                      color = ((Integer)colorList.get(colorList.size() - 1)).intValue();
                  }

                  colorList.add(Integer.valueOf(color));
                  singerList.add(Integer.valueOf(stype));
                }
                int tagStart = word.indexOf("[");
                if(tagStart >= 0)
                {
                  int tagEnd = word.indexOf("]");
                  if(tagEnd > tagStart)
                  {
                    String tag = word.substring(tagStart, tagEnd + 1);
                    word = word.replace(tag, "");
                  }
                }

                wordStartList.add(wordStartTime);
                if(wordStartList.size() > 1)
                {
                  if(wordStartTime <= ((Integer)wordStartList.get(wordStartList.size() - 2)).intValue() + 2500 
                  || wordLineList.get(wordStartList.size() - 1).equals(wordLineList.get(wordStartList.size() - 2)))
                    wordEndList.add(wordStartTime);
                  else
                  {
                    if(wordEndList.size() > 0)
                      wordEndList.add(((Integer)wordEndList.get(wordEndList.size() - 1)).intValue() + 2500);
                    else
                      wordEndList.add(((Integer)wordStartList.get(wordStartList.size() - 2)).intValue() + 2500);
                    }
                  }

                if(j == 0)
                {
                  // a pause of 30 seconds or more starts a new section, unless a blank line has
                  // already closed the current one
                  if(!newSectionPending && wordEndList.size() > 0 && wordStartTime - ((Integer)wordEndList.get(wordEndList.size() - 1)).intValue() >= 30000 && sectionStartList.size() > 0)
                  {
                    // The closed section ends at the previous word's end. Example: a previous end
                    // of 40000 and a next line at 75000 leave a 35000 ms gap, so the section
                    // closes at 40000 and the next one opens at 75000.
                    newSectionPending = true;
                    sectionEndList.add(wordEndList.get(wordEndList.size() - 1));
                  }

                  lineStartList.add(wordStartTime);
                  if(newSectionPending)
                  {
                    newSectionPending = false;
                    sectionStartList.add(wordStartTime);
                  }
                  if(lineStartList.size() > 1)
                    lineEndList.add(wordEndList.get(wordEndList.size() - 1));
                }

                lineBuf.append(word);
                if(j < words.length - 1)
                  lineBuf.append(' ');

                wordOffsetList.add(offset);

                // end index of the word within the line text
                int wordEnd = offset + word.length();
                wordLengthList.add(wordEnd);
                offset = wordEnd + 1;
            }

            textList.add(lineBuf.toString());
            totalLines++;
          }
          else if(sectionStartList.size() > 0 && !newSectionPending)
          {
            // A blank line closes the current section 2500 ms after its last word start. Blank
            // lines before the first word, or after one that already closed the section, are
            // ignored.
            newSectionPending = true;
            sectionEndList.add(((Integer)wordStartList.get(wordStartList.size() - 1)).intValue() + 2500);
          }
      }

      wordCount = wordStartList.size();

      endTime = ((Integer)wordStartList.get(wordCount - 1)).intValue() + 2500;
      wordEndList.add(endTime);
      lineEndList.add(endTime);
      lineCount = textList.size();
      sectionEndList.add(endTime);
      sectionCount = sectionStartList.size();

      startTime = ((Integer)lineStartList.get(0)).intValue();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
    return true;
  }

    
  /**
   * Fraction from 0 to 1 of the highlighted word that has elapsed; meaningful only while
   * isWordActive is true, since it keeps its last value otherwise.
   */
  public float getProgress()
  {
    synchronized(lock)
    {
      return progress;
    }
  }

  public boolean isPrimaryFaded()
  {
    synchronized(lock)
    {
      return primaryFaded;
    }
  }

  public boolean isSecondaryFaded()
  {
    synchronized(lock)
    {
      return secondaryFaded;
    }
  }

  public boolean isWordActive()
  {
    synchronized(lock)
    {
      return wordActive;
    }
  }

  /**
   * True when nothing is to be drawn: outside the song window, with no sections, or in a gap away
   * from the section edges.
   */
  public boolean isIdle()
  {
    synchronized(lock)
    {
      return idle;
    }
  }

  public float getProgressOffset()
  {
    synchronized(lock)
    {
      return progressOffset;
    }
  }


  /**
   * Returns the Rect stored in lineBounds itself, so callers share that instance across calls.
   */
  public Rect getPrimaryBounds()
  {
    synchronized(lock)
    {
      return primaryBounds;
    }
  }

  public Rect getSecondaryBounds()
  {
    synchronized(lock)
    {
      return secondaryBounds;
    }
  }


  /**
   * Counts 4 down to 1 in the last seconds before the song starts, or before a section that
   * follows a gap of over 10 s; reset to 0 while a section is playing.
   */
  public int getCountdown()
  {
    synchronized(lock)
    {
      return countdown;
    }
  }

  public int getPrimaryColor()
  {
    return primaryColor;
  }

  public int getSecondaryColor()
  {
    return secondaryColor;
  }

  /**
   * Singer types are 0 for an unmarked line, 1 for '+', 2 for '-' and 3 for '@'.
   */
  public int getPrimarySinger()
  {
    return primarySinger;
  }

  public int getSecondarySinger()
  {
    return secondarySinger;
  }

  private boolean interlude;
  /**
   * In ms: from the header in parseLyrics; otherwise startTime is the first line start and endTime
   * is the last word start plus 2500.
   */
  private int startTime;
  private int endTime;
  private int sectionCount;
  private int countdown;
  private float progressOffset;
  private boolean primaryFaded;
  private boolean secondaryFaded;
  private boolean hasNextLine;
  private boolean hasPrevLine;
  private int primaryColor;
  private int secondaryColor;
  private int primarySinger;
  private int secondarySinger;
  private Rect primaryBounds;
  private Rect secondaryBounds;
  private String primaryText;
  private String secondaryText;
  private boolean scratchFlagA;
  private int wordOffset;
  private int wordLength;
  private boolean scratchFlagB;
  private int currentWord;
  /**
   * True when the next parsed line opens a new section; set by the constructor, by blank lines and
   * by long pauses in the timed parser.
   */
  private boolean newSectionPending;
  private int currentSection;
  private int nextSection;
  private boolean wordActive;
  private String scratchTextA;
  private String scratchTextB;
  private String scratchTextC;
  private String scratchTextD;
  private boolean idle;
  private int maleColor;
  private int femaleColor;
  private int mixColor;
  /**
   * 1 or 2 for the row holding the line being sung, -1 otherwise; read back by updateProgress to
   * decide which row fades between lines.
   */
  private int activeSinger;
  /**
   * Zero-based position of the current line within its section; its parity picks the row.
   */
  private int lineCounter;
  private float progress;
  private int currentLine;
  private String lineTexts[];
  private int lineStarts[];
  private int lineEnds[];
  private int wordOffsets[];
  /**
   * Per-word end index within the line text, as built by the word parsers, and passed to
   * getTextBounds as the end argument.
   */
  private int wordLengths[];
  private int wordStarts[];
  private int wordEnds[];
  private int sectionStarts[];
  private int sectionEnds[];
  private Rect lineBounds[];
  private Rect wordBounds[];
  private Rect wordPrefixBounds[];
  private int lineColors[];
  private int singerTypes[];
  private int lineCount;
  private int wordCount;
}
