package ru.gartador.utils;

import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import ru.gartador.data.GroupedItemsList;

public class AlphabetIndexer implements SectionIndexer {

	private List<? extends IndexNameProvider> items;
	
    private final Comparator<IndexNameProvider> comparator=new Comparator<IndexNameProvider>() {
        public int compare(IndexNameProvider d1, IndexNameProvider d2) {
            String o1=d1.getIndexName();
            String o2=d2.getIndexName();
            // A null name sorts before every non-null name; two nulls compare equal.
            return o1==null?(o2==null?0:-1):o2==null?1:collator.compare(o1,o2);
        };
    };
    
    /**
     * The sections the indexer knows how to index.
     */
    private Object[] sections;

    /**
     * The length of the sections array to avoid frequent calls to sections.length.
     */
    private int alphabetLength;

    /**
     * An instance of a collator for the current locale to be used to
     * correctly sort strings.
     */
    final Collator collator;
    
    private SparseIntArray alphaMap;
    
    protected int compare(String word, String letter) {
        // An empty name is compared as a space so substring cannot fail.
        String firstLetter = word.length()==0?" ":word.substring(0, 1);
		return collator.compare(firstLetter, letter);
    }

    public AlphabetIndexer(List<? extends IndexNameProvider> items,boolean sort) {
    	collator = Collator.getInstance();
        // Primary strength ignores case and accents, so "a" and "A" fall in the same section.
        collator.setStrength(Collator.PRIMARY);
        // Sorts the caller's list in place; the binary search in getPositionForSection relies on
        // this order.
        if (sort) Collections.sort(items, comparator);
        this.items=items;
    }
    
    public void setItems(List<? extends IndexNameProvider> items) {
        this.items=items;
    }
    
    /**
     * Must be called after the list changes, since cached positions would otherwise point to wrong
     * rows.
     */
    public void itemsChanged() {
        if (null != alphaMap) {
            alphaMap.clear();
        }
    }

    public void buildSections(GroupedItemsList.FictionElementProvider objectProvider) {
        List<? extends IndexNameProvider> items= this.items;
        int len=items.size();
        // Starts with capacity half the item count, at least one.
        ArrayList<Character> sectionIndex=new ArrayList<Character>(len>1?len>>1:1);
        // A NUL start value makes the first real letter always open a new section.
        String prevName=String.valueOf('\0');
        ListIterator<IndexNameProvider> it =(ListIterator<IndexNameProvider>) items.listIterator();
        while (it.hasNext()) {
            IndexNameProvider item=it.next();
            String name=item.getIndexName();
            if (null == name || name.length()==0) {
                // Items with no name are removed from the caller's list itself.
                it.remove();
                continue;
            }
            char firstChar=name.charAt(0);
            Character upperChar=Character.toUpperCase(firstChar);
            String upperName=String.valueOf(upperChar);
            if (collator.compare(prevName,upperName)!=0) {
                sectionIndex.add(upperChar);
                if (null != objectProvider) {
                    GroupedItemsList.FictionElement splitter=objectProvider.createItem();
                    splitter.setFictionName(upperName);
                    // Steps back so the splitter goes in before the current item, then forward
                    // again so it is not visited in the loop.
                    it.previous();
                    it.add(splitter);
                    it.next();
                }
                prevName=upperName;
            }
        }
        
        // This does not update alphabetLength or alphaMap; setSections must still be called for
        // lookups to work.
        sections=sectionIndex.toArray();
    }

    /**
     * Sets the section array.
     *
     * @param sections section array, can be either String[] or Object[] where
     * .toString() will be called to get the section name
     */
    public void setSections(Object[] sections) {
        this.sections = sections;
        alphabetLength = sections == null ? 0 : sections.length;
        alphaMap = new SparseIntArray(alphabetLength);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Performs a binary search or cache lookup to find the first row that
     * matches a given section's starting letter.
     * @param sectionIndex the section to search for
     * @return the row index of the first occurrence, or the nearest next letter.
     * For instance, if searching for "T" and no "T" is found, then the first
     * row starting with "U" or any higher letter is returned. If there are no
     * rows beginning with a letter greater than or equal to the starting letter
     * of the given section, this returns the item count.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        
        List<? extends IndexNameProvider> items=this.items;
        if (null == items) {
            return 0;
        }

        Object[] sections = this.sections;
        // Section 0 and negative indexes always map to the first row.
        if (null == sections || sectionIndex <= 0) {
            return 0;
        }
        
        // Indexes past the end are clamped to the last section.
        if (sectionIndex >= alphabetLength) {
            sectionIndex = alphabetLength - 1;
        }

        String curName=sections[sectionIndex].toString();
        int curNamecode=curName.charAt(0); 

        int count = items.size();
        int start = 0;
        int end = count;
        // Cached positions are keyed by the section's first char; MIN_VALUE marks a missing entry,
        // and a negative value is used as an upper search limit.
        int pos=alphaMap.get(curNamecode, Integer.MIN_VALUE);
        int prevLetterPos;
        if (Integer.MIN_VALUE != pos) {
            if (pos<0) {
                end=-pos;
            } else {
                return pos;
            }
        }
        
        // Start the search after the cached position of the previous letter, if known
        
        if (sectionIndex > 0) {
            int prevLetter = sections[sectionIndex-1].toString().charAt(0);
            prevLetterPos=alphaMap.get(prevLetter,Integer.MIN_VALUE);
            if (prevLetterPos != Integer.MIN_VALUE) {
                // The previous letter's position, cached or stored as negative, bounds the search
                // from below.
                start = Math.abs(prevLetterPos);
            }
        }

        pos = (end + start) / 2;

        while (pos < end) {
            // retrieve word from data object
            IndexNameProvider object=items.get(pos);
            String name=object.getIndexName();

            if (name != null) {
            	int comp = compare(name, curName);
                if (comp != 0) { // only need to do prefix matching
                    if (comp < 0) {
                        start = pos + 1;
                        if (start >= count) {
                            pos = count;
                            break;
                        }
                    } else {
                        end = pos;
                    }
                } else {
                    // They're the same, but that doesn't mean it's the start
                    if (start == pos) {
                        // This is the start, break
                        break;
                    } else {
                        // Need to go further lower to find the starting row
                        end = pos;
                    }
                }
                pos = (start + end) / 2;
            } else {
                // If we're here, we ran into a null keyword. Find the first
                // non-null keyword and start there
                if (pos == 0) {
                    break;
                } else {
                    pos--;
                }
            }
        }
        // Every result is cached as found, so later calls for this letter return it at once.
        alphaMap.put(curNamecode, pos);
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        
        // Throws if position is out of range; a name matching no section falls back to section 0.
        IndexNameProvider object=items.get(position);
        String curName=object.getIndexName();
        
        Object[] sections = this.sections;
        
        for (int i = 0; i < alphabetLength; i++) {
        	String letter = sections[i].toString();
        	if (compare(curName,letter)==0) {
        		return i;
        	}
        }
        return 0;
    }

}
