/*
 * Implements timers that advance only when their methods are polled; each call compares the system
 * clock with the moment the input first became true. tON sets its boolean value true once the
 * input has stayed true for at least time milliseconds. tOFF sets the value true on the first true
 * input and false once time milliseconds have passed with the input still true. A false input
 * resets status and the value in both modes.
 */
package net.dalledor.variables;

import java.util.ArrayList;

public class Timer extends Variable
{

	/**
	 * Delay in milliseconds, compared with differences of System.currentTimeMillis().
	 */
	private int time = 0;
	private long oldTime = 0;
	/**
	 * True while the input has been true since oldTime.
	 */
	private boolean status = false;

	public Timer()
	{

	}

	public Timer(String name)
	{
		this.name = name;
	}

	public Timer(int time)
	{
		this.time = time;
	}

	public void tON(boolean active)
	{
		if (!active)
		{
			this.status = false;
			this.setValue(false);
		} else
		{
			// The first true call only starts the clock, so even with time 0 the value turns true
			// on the second call.
			if (status == false)
			{
				this.status = true;
				oldTime = System.currentTimeMillis();
			} else
			{
				long newTime = System.currentTimeMillis();
				if ((newTime - oldTime) >= time)
				{
					this.setValue(true);
				}
			}
		}
	}

	public void tON(boolean active, int time)
	{
		this.setTime(time);
		this.tON(active);
	}

	public void tOFF(boolean active)
	{
		if (!active)
		{
			this.status = false;
			this.setValue(false);
		} else
		{
			if (status == false)
			{
				this.status = true;
				oldTime = System.currentTimeMillis();
				this.setValue(true);
			} else
			{
				long newTime = System.currentTimeMillis();
				if ((newTime - oldTime) >= time)
				{
					this.setValue(false);
				}
			}
		}
	}

	public void tOFF(boolean active, int time)
	{
		this.setTime(time);
		this.tOFF(active);
	}

	public void setTime(int time)
	{
		this.time = time;
	}

	public int getTime()
	{
		return time;
	}

	public long getElapsedTime()
	{
		if (status)
		{
			return (System.currentTimeMillis() - oldTime);
		}
		return 0;
	}

	/**
	 * Goes negative once the delay has passed while the input stays true.
	 */
	public long getRemainingTime()
	{
		if (status)
		{
			return time - getElapsedTime();
		}
		return time;
	}

	/**
	 * Creates one timer per name, each with a delay of 0 until setTime is called.
	 */
	public static ArrayList<Timer> createTimers(String[] variablesName)
	{
		ArrayList<Timer> rst = new ArrayList<>();
		for (String name : variablesName)
		{
			rst.add(new Timer(name));
		}
		return rst;
	}

}
