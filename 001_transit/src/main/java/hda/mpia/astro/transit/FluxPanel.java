/*
 * Shows a flux curve against azimuth in degrees in a Swing panel, using a JFreeChart XY line chart
 * with one series. The constructor first fills that series with 100 placeholder points of flux 1.0
 * and then builds the chart on it, so the dataset must exist before createChart runs. SetPoints
 * replaces the series with samples spaced evenly from AZI_MIN, while the getters and setters read
 * and move the axis bounds. Every chart change, including mouse-wheel zooms and axis edits, calls
 * back into the owner's UpdateFluxGUI.
 */
package hda.mpia.astro.transit;

import java.awt.Color;
import java.awt.Dimension;
import java.nio.FloatBuffer;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.util.ShapeUtilities;

public class FluxPanel extends JPanel
{
	private XYSeriesCollection collection;
	private JFreeChart chart;
	private ChartPanel chartPanel; 
	
	/**
	 * Azimuth span in degrees that the x axis shows by default; AZI_MIN is also the x value of the
	 * first sample in every series.
	 */
	public static final double AZI_MIN = -90;
	public static final double AZI_MAX = 270;
	
	public double GetXmin()
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
		return domainAxis.getRange().getLowerBound();
	}

	public double GetXmax()
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
		return domainAxis.getRange().getUpperBound();
	}
	
	public double GetYmin()
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		return rangeAxis.getRange().getLowerBound();
	}
	
	public double GetYmax()
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		return rangeAxis.getRange().getUpperBound();
	}
	
	public void ResetView()
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
		domainAxis.setRange(AZI_MIN, AZI_MAX);
		
		double valMin =  1e10;
		double valMax = -1e10;
		// Scans series 0 for the smallest and largest flux; the first item replaces the starting
		// values of 1e10 and -1e10.
		for ( Object o : collection.getSeries(0).getItems() )
		{
			XYDataItem item = (XYDataItem) o;
			if ( item.getYValue() < valMin )
				valMin = item.getYValue();
			if ( item.getYValue() > valMax )
				valMax = item.getYValue();
		}
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Pads the bounds by 0.1 percent; for example, a minimum of 0.98 becomes 0.97902 and a
		// maximum of 1.0 becomes 1.001.
		rangeAxis.setRange(valMin*0.999, valMax*1.001);
	}	
	
	public void SetXmin(double val)
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
		domainAxis.setLowerBound(val);
	}
	
	public void SetXmax(double val)
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
		domainAxis.setUpperBound(val);
	}
	
	public void SetYmin(double val)
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setLowerBound(val);
	}
	
	public void SetYmax(double val)
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setUpperBound(val);
	}
	
	public void SetRange(double minVal, double maxVal)
	{
		XYPlot plot = chart.getXYPlot();
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setRange(minVal, maxVal);
	}
	
	public void SetChartSize(int width, int height)
	{
		chartPanel.setPreferredSize(new Dimension(width,height));
		chartPanel.revalidate();
	}
	
	public FluxPanel(final JTransitMethod main) {
		
		super();
		
		createDataset();
		
		createChart();

		chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(1600, 250));
		// Zooming with the mouse wheel changes the axis ranges, which fires the change listener
		// added below.
		chartPanel.setMouseWheelEnabled(true);
		add(chartPanel);	
        
		// Keeps the owner's flux controls in step with axis ranges, whether the user changed them
		// or the setters in this class did.
		chart.addChangeListener(new ChartChangeListener() 
		{
            @Override
            public void chartChanged(ChartChangeEvent event) 
            {
            	main.UpdateFluxGUI();
            }
        });
	}
	
	public void AddPoint(double azimuth, double flux)
	{
		
	}
	
	public void SetPoints(double phiStep, FloatBuffer buf)
	{
		collection.getSeries(0).clear();
		// Uses the capacity of the buffer and absolute gets, so the buffer position is ignored and
		// left unchanged.
		for (int i=0; i<buf.capacity(); i++)
		{
			// Example: with a phiStep of 3.6, sample 10 lands at -90 + 36 = -54 degrees.
			double phi = AZI_MIN + i*phiStep;
			collection.getSeries(0).add( phi, buf.get(i) );
		}
	}	
	
	private void createChart() 
	{
		chart = ChartFactory.createXYLineChart("","","",collection,PlotOrientation.VERTICAL,false,false,false);
		chart.setBackgroundPaint(Color.white);
		
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);
		
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesLinesVisible(0, true);
		renderer.setSeriesShapesVisible(0, true);
		renderer.setSeriesPaint(0,Color.blue);
		// A tiny cross marks each sample along the line.
		renderer.setSeriesShape(0, ShapeUtilities.createDiagonalCross(0.1f,0.1f));
		plot.setRenderer(renderer);
		
		NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
		domainAxis.setRange(AZI_MIN, AZI_MAX);
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// The default flux window suits values close to 1, the level of the placeholder data.
		rangeAxis.setRange( 0.95,1.02 );
	}
	
	private void createDataset() 
	{
		XYSeries series = new XYSeries("Flux");
		
		// 360 degrees over 100 points gives a step of 3.6, so x runs from -90 to 266.4.
		double aziStep = 360.0/100;
		for (int i=0; i<100; i++)
		{
			double azi = AZI_MIN + i*aziStep;
			series.add( azi, 1.0 );
		}
		
		this.collection = new XYSeriesCollection();
		this.collection.addSeries(series);
	}
	
}
